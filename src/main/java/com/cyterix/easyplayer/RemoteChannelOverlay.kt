/*
 * Shows a side panel listing the given channels, takes remote keys through handleKey and tunes the
 * chosen row through the activity. Guide data loads lazily: open() and each selection change
 * submit warmVisibleGuide through the settle helper, which fetches the current programme for the
 * visible rows in one background job and stores it in programmes, where rows read it through their
 * lookup callback. A five-second timer redraws the visible rows' programme line. Every entry point
 * checks current(), so the panel does nothing once it is closed, the activity's revision moves on,
 * or the activity points at another overlay.
 */
package com.cyterix.easyplayer

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView

// Channel list panel opened from the remote; rows show the current programme from the guide,
// OK tunes the selected channel and Back / Left closes the panel.
class RemoteChannelOverlay(
    private val activity: NNActivity,
    private val channels: List<Channel>
) : FrameLayout(activity) {
    /**
     * Revision captured at construction; current() compares against it so work queued earlier is
     * dropped once the activity moves on.
     */
    private val revision = activity.revision
    /**
     * The panel is laid out at rowWidth + 36, so it takes 43% of the display width: dw 1920 gives
     * 825, and rows get 825 − 36 = 789 after the 18 px padding on each side.
     */
    private val rowWidth = (activity.ui.dw * 0.43f).toInt() - 36
    private val list = ListView(activity).apply {
        divider = ColorDrawable(Color.TRANSPARENT)
        dividerHeight = 4
        selector = panel(0, activity.accent, 14f, 2)
        setDrawSelectorOnTop(true)
        // Rows never take focus; the list keeps focus and the selector drawn on top marks the
        // selected row.
        itemsCanFocus = false
    }
    private var closed = false
    private var loading = false
    /**
     * Channel ids are added here before their job starts, so each channel is looked up at most
     * once per overlay, whatever the job's outcome.
     */
    private val checked = mutableSetOf<String>()
    private val programmes = mutableMapOf<String, Programme>()
    /**
     * Codes whose ACTION_DOWN reached this overlay; an ACTION_UP acts only if its code is removed
     * from here, so a release whose press began before the panel opened is ignored.
     */
    private val pressedKeys = mutableSetOf<Int>()
    private val settle = SettledNavigation(this, 140L)
    private val refresh = object : Runnable {
        override fun run() {
            if (!current()) return
            refreshRows()
            // Reschedules itself every 5 s until current() turns false or close() or detaching
            // removes it.
            list.postDelayed(this, 5_000)
        }
    }

    private fun current() = !closed && activity.revision == revision &&
        activity.remoteChannelOverlay === this

    private val adapter = object : BaseAdapter() {
        override fun getCount() = channels.size
        override fun getItem(index: Int) = channels[index]
        override fun getItemId(index: Int) = index.toLong()
        override fun getView(
            index: Int,
            recycled: View?,
            parent: ViewGroup?
        ): View {
            // A recycled row is rebound in place; new rows resolve programmes from this overlay's
            // map by channel id.
            return (recycled as? RemoteChannelRow
                ?: RemoteChannelRow(activity, rowWidth) { programmes[it] }).apply {
                bind(channels[index])
            }
        }
    }

    init {
        isClickable = true
        addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(18, 18, 18, 18)
            background = glassPanel(24f, true)
            // The title is the live category matching liveCategory, else a fixed name for the
            // favourites and history entries, else a generic title.
            addView(
                label(
                    activity,
                    activity.categories["live"]?.firstOrNull { it.id == activity.liveCategory }?.name
                        ?: when (activity.liveCategory) {
                            "@favorites" -> "Favorites"
                            "@history" -> "History"
                            else -> "Channels"
                        },
                    26f,
                    true
                ).apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 43)
            )
            addView(
                label(
                    activity,
                    "${channels.size} channels",
                    17f,
                    false,
                    MaterialSurfaces.onSurfaceVariant
                ),
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 33)
            )
            list.adapter = adapter
            addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(
                label(
                    activity,
                    "OK  Watch channel    ← / Back  Close",
                    17f,
                    false,
                    MaterialSurfaces.onSurfaceVariant
                ),
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 44)
            )
        }, LayoutParams(rowWidth + 36, (activity.ui.dh * 0.94f).toInt(), Gravity.START or Gravity.CENTER_VERTICAL))
        list.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Every selection change submits a guide load for the rows then visible through the
            // settle helper rather than loading directly.
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) = settle.submit { warmVisibleGuide() }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        list.setOnItemClickListener { _, _, position, _ -> activate(position) }
        // Taps on the empty area close the overlay; the panel child is made clickable so taps on
        // it are consumed and never reach this listener.
        setOnClickListener { close() }
        getChildAt(0).isClickable = true
    }

    fun open() {
        ErrorLog.event("Fullscreen channel list opened: ${channels.size} rows")
        // indexOfFirst gives -1 when the playing channel is not in this list, which is clamped to
        // the first row.
        list.setSelection(channels.indexOfFirst { it.id == activity.chosenChannel?.id }
            .coerceAtLeast(0))
        list.requestFocus()
        list.post(refresh)
        settle.submit { warmVisibleGuide() }
    }

    fun close() {
        // Later calls, such as a key release and a tap arriving together, return at once.
        if (closed) return
        ErrorLog.event("Fullscreen channel list closed")
        closed = true
        settle.cancel()
        list.removeCallbacks(refresh)
        // The activity's reference is cleared only if it still points here, so a newer overlay
        // stays registered.
        if (activity.remoteChannelOverlay === this) activity.remoteChannelOverlay = null
        (parent as? ViewGroup)?.removeView(this)
    }

    /**
     * Stops the pending refresh and settle callbacks even when the view is removed without going
     * through close().
     */
    override fun onDetachedFromWindow() {
        settle.cancel()
        list.removeCallbacks(refresh)
        super.onDetachedFromWindow()
    }

    private fun activate(index: Int) {
        if (!current()) return
        val channel = channels.getOrNull(index) ?: return
        // Closes before tuning; choosing the channel already playing only closes the panel.
        close()
        if (channel.id != activity.chosenChannel?.id) activity.tuneFromRemote(channel)
    }

    fun handleKey(event: KeyEvent): Boolean {
        // Returning false while stale leaves the key to the activity.
        if (!current()) return false
        when (event.keyCode) {
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_ESCAPE -> {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    pressedKeys.add(event.keyCode)
                } else if (
                    event.action == KeyEvent.ACTION_UP &&
                    pressedKeys.remove(event.keyCode) &&
                    !event.isCanceled
                ) {
                    close()
                }
            }
            // Moves on every ACTION_DOWN, auto-repeats included; a negative target from
            // RemoteListNavigation leaves the selection unchanged.
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    val target = RemoteListNavigation.move(
                        list.selectedItemPosition,
                        event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN,
                        channels.size
                    )
                    ErrorLog.event(
                        "Channel list selection: ${list.selectedItemPosition} to $target",
                        true
                    )
                    if (target >= 0) list.setSelection(target)
                }
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BUTTON_A,
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    pressedKeys.add(event.keyCode)
                } else if (
                    event.action == KeyEvent.ACTION_UP &&
                    pressedKeys.remove(event.keyCode) &&
                    !event.isCanceled
                ) {
                    activate(list.selectedItemPosition)
                }
            }
            // Volume keys go on to the system; every other key is consumed while the panel is
            // current.
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_VOLUME_MUTE -> return false
            else -> return true
        }
        return true
    }

    private fun refreshRows() {
        for (i in 0 until list.childCount) {
            (list.getChildAt(i) as? RemoteChannelRow)?.refreshProgramme()
        }
    }

    private fun warmVisibleGuide() {
        // loading keeps at most one guide job in flight.
        if (!current() || loading) return
        val account = activity.account ?: return
        val first = list.firstVisiblePosition.coerceAtLeast(0)
        // Takes at least ten channels from the first visible row, more if more rows are laid out,
        // minus those already checked; first visible 25 with 7 rows shown queries 25 to 34.
        val batch = channels.drop(first).take(list.childCount.coerceAtLeast(10))
            .filter { it.id !in checked }
        if (batch.isEmpty()) return
        checked += batch.map { it.id }
        loading = true
        activity.job({
            val guide = activity.net.cachedXmltv(account)
            batch.associate { channel ->
                channel.id to RemotePlaybackPolicy.optionalGuide {
                    guide?.forChannel(channel)?.firstOrNull {
                        System.currentTimeMillis() in it.start until it.end
                    }
                }
            }
        }, { results ->
            loading = false
            // Results that arrive after the panel went stale are discarded, though loading is
            // cleared first.
            if (!current()) return@job
            for ((channelId, programme) in results) {
                programme?.let { programmes[channelId] = it }
            }
            refreshRows()
            // Chains another pass so rows that became visible during the load get their guide; it
            // returns at once when nothing unchecked is visible.
            settle.submit { warmVisibleGuide() }
        }, { loading = false })
    }
}
