/*
 * Opens a catch-up dialog for one channel, with a title, a status line, a hidden programme list
 * and a Back button, all sized by the stage scale. When the channel has an archive, it fetches the
 * archive guide in the background. It keeps only the programmes CatchupPolicy marks as available
 * and lists them newest first. Choosing a row closes the dialog and starts fullscreen playback of
 * that programme.
 */
package com.cyterix.easyplayer

import android.app.Dialog
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal fun NNActivity.showCatchup(c: Channel) {
    val dialog = Dialog(this)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    // Sizes follow the stage scale, never below half size.
    val s = stage.scaleX.coerceAtLeast(.5f)
    // Padding scales with s: a scale of 1.5 gives 30 px, and the half-size floor keeps it at 10 px
    // or more.
    val p = (20 * s).toInt()
    val root = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(p, p, p, p)
        background = panel(MaterialSurfaces.high, MaterialSurfaces.outlineVariant, 28f * s, 1)
    }
    root.addView(label("Catch-up · ${c.name}", 25f * s, true).apply {
        maxLines = 1; ellipsize = TextUtils.TruncateAt.END
    }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (44f * s).toInt()))
    // True only when the archive flag is set and the archive day count, clamped to 0–31, is
    // positive.
    val enabled = CatchupPolicy.days(c) > 0
    val status = label(if (enabled) "Loading available programmes…" else "This channel does not advertise catch-up.", 18f * s, false, Color.LTGRAY).apply {
        maxLines = 2
    }
    root.addView(status, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (52f * s).toInt()))
    val list = ListView(this).apply {
        id = View.generateViewId(); dividerHeight = (4 * s).toInt(); selector = focusBackground(accent, false, 10f * s)
        visibility = View.GONE
    }
    root.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (330f * s).toInt()))
    val back = label("Back", 20f * s, true).apply {
        id = View.generateViewId(); gravity = Gravity.CENTER; isFocusable = true; isClickable = true; isFocusableInTouchMode = false
        background = focusBackground(accent); setOnClickListener { dialog.dismiss() }
    }
    root.addView(back, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (46f * s).toInt()).apply { topMargin = (10f * s).toInt() })
    dialog.setContentView(root); dialog.window?.setBackgroundDrawableResource(android.R.color.transparent); dialog.show()
    // The width is 78% of the ui, so 1920 px gives 1497 px, and the height wraps the content.
    dialog.window?.setLayout((ui.width * .78f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    back.requestFocus()
    // Without catch-up the dialog keeps only the message and Back, and no fetch is made.
    if (!enabled) return
    // The account, its identity and the revision are captured before the fetch so that valid() can
    // compare them later.
    val active = account
    val ownerToken = active?.let(::accountIdentity)
    val activityRevision = revision
    // Results are dropped once the dialog closes or the activity/account changed.
    fun valid() = dialog.isShowing && !isDestroyed && revision == activityRevision &&
        account?.let(::accountIdentity) == ownerToken
    // In demo mode the guide is empty, which leads to the no-programmes message.
    job({ if (demo) emptyList() else net.archiveGuide(requireNotNull(active), c) }, { guide ->
        if (!valid()) return@job
        // Availability is checked against the clock when the results arrive, not when the dialog
        // opened.
        val rows = guide.filter { CatchupPolicy.available(c, it, System.currentTimeMillis()) }.sortedByDescending { it.start }
        status.text = if (rows.isEmpty()) "Your provider returned no past programmes within this channel's ${CatchupPolicy.days(c)}-day archive."
                      else "${rows.size} programmes · ${CatchupPolicy.days(c)}-day archive"
        val fmt = SimpleDateFormat("EEE, MMM d  h:mm a", Locale.getDefault())
        list.adapter = object : BaseAdapter() {
            override fun getCount() = rows.size; override fun getItem(i: Int) = rows[i]; override fun getItemId(i: Int) = i.toLong()
            override fun getView(i: Int, convertView: View?, parent: ViewGroup?) = this@showCatchup.label("${fmt.format(Date(rows[i].start))}   ${rows[i].title}", 19f * s).apply {
                maxLines = 2; setPadding(p, 0, p, 0); ellipsize = TextUtils.TruncateAt.END; background = focusBackground(accent, false, 10f * s, 0)
                layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (58f * s).toInt())
            }
        }
        // The dialog is dismissed first, then playback opens with the chosen programme.
        list.setOnItemClickListener { _, _, i, _ -> val selected = rows[i]; dialog.dismiss(); showFullscreen(c, "catchup", true, selected) }
        list.visibility = if (rows.isEmpty()) View.GONE else View.VISIBLE
        // Linking focus both ways lets up and down move between the list and Back. With no rows,
        // focus stays on Back.
        list.nextFocusDownId = back.id; back.nextFocusUpId = list.id; if (rows.isNotEmpty()) { list.setSelection(0); list.requestFocus() }
    }, { if (valid()) status.text = "The provider's catch-up guide is unavailable. Try again later." })
}
