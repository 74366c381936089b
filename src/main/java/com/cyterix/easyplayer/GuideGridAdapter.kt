/*
 * Builds one programme-guide row per channel in the shared list. Each row has a fixed channel cell
 * on the left, then programme cells placed along the timeline, or one full-width placeholder when
 * no programme falls in the window. Most constructor values are Ref holders owned elsewhere and
 * read when a row is bound or clicked, so changes to the list, the focused row, the window length
 * or the timeline width show up the next time getView runs. A click calls selectRow and then
 * showGuidePlay, and a long press calls selectRow and then channelOptions.
 */
package com.cyterix.easyplayer

import android.text.TextUtils
import android.util.TypedValue
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * The detail views and preview passed in are only forwarded to showGuidePlay on click; the adapter
 * never writes to them itself.
 */
class GuideGridAdapter(
    private val shown: Ref.ObjectRef<List<Channel>>,
    private val activity: NNActivity,
    private val channelWidth: Int,
    private val rowHeight: Int,
    private val navigationIndex: Ref.IntRef,
    private val programmeX: Int,
    private val timelineWidth: Ref.IntRef,
    private val selectRow: Ref.ObjectRef<(Int, Int) -> Unit>,
    private val playing: Ref.ObjectRef<Channel?>,
    private val preview: FrameLayout,
    private val previewWidth: Int,
    private val inspected: Ref.ObjectRef<Channel?>,
    private val selectedProgramme: Ref.ObjectRef<Programme?>,
    private val local: MutableMap<String, List<Programme>>,
    private val channelName: TextView,
    private val programmeTitle: TextView,
    private val timing: TextView,
    private val duration: TextView,
    private val progress: ProgressBar,
    private val description: TextView,
    private val next: TextView,
    private val logo: ImageView,
    private val star: NNIcon,
    private val channelOptions: Ref.ObjectRef<(Channel) -> Unit>,
    private val channelText: Float,
    private val start: Long,
    private val windowDuration: Ref.LongRef,
    private val programmeText: Float
) : BaseAdapter() {
    /**
     * The size is read from shown.element on every call, so a new list placed in the Ref is picked
     * up the next time it is queried.
     */
    override fun getCount() = shown.element.size
    override fun getItem(position: Int): Channel = shown.element[position]
    /**
     * Ids are positions, so an id does not follow its channel when the list changes.
     */
    override fun getItemId(position: Int) = position.toLong()

    /**
     * Always builds a fresh row and ignores the recycled view argument. Children are placed in a
     * fixed order with the channel cell first, and showSelection depends on that order.
     */
    override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
        val c = shown.element[position]
        val row = GuideRowFrame(activity)
        row.layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, rowHeight)
        // Focus is blocked for the row and all its descendants, so highlighting comes from the
        // foreground and showSelection rather than from focus state.
        row.tag = "guide-row:${c.id}"; row.isFocusable = false; row.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        val channelCell = FrameLayout(activity); channelCell.isFocusable = false; channelCell.isClickable = true
        channelCell.background = guideDarkPanel(8f); channelCell.tag = "channel:${c.id}"; channelCell.contentDescription = c.name
        // Column 0 stands for the channel cell, and showGuidePlay is called here without a
        // programme.
        channelCell.setOnClickListener { selectRow.element(position, 0); showGuidePlay(activity, playing, preview, previewWidth, inspected, selectedProgramme, local, channelName, programmeTitle, timing, duration, progress, description, next, logo, star, c) }
        channelCell.setOnLongClickListener { selectRow.element(position, 0); channelOptions.element(c); true }
        row.place(channelCell, 0, 0, channelWidth, rowHeight)
        // An icon with an http prefix loads as remote artwork, and anything else falls back to the
        // live icon. Both are centred vertically: with rowHeight 60 the top is (60 - 33)/2 = 13.
        if (c.icon.startsWith("http")) channelCell.place(ImageView(activity).apply { scaleType = ImageView.ScaleType.FIT_CENTER }, 16, (rowHeight - 33)/2, 42, 33).let { activity.loadArtwork(it, c.icon) }
        else channelCell.place(NNIcon(activity, "live"), 16, (rowHeight - 33)/2, 36, 33)
        channelCell.place(View(activity).apply { setBackgroundColor(MaterialSurfaces.outlineVariant) }, 66, 12, 1, rowHeight - 24)
        // The name width leaves 82 px for the logo and divider, plus 30 px more for the rewind
        // icon when catch-up exists. For channelWidth 300 with catch-up this gives 188.
        val channelNameWidth = channelWidth - 82 - if (CatchupPolicy.days(c) > 0) 30 else 0
        // Only the label on the focused row has no ellipsis, so its full text can scroll through
        // scrolling.
        val name = channelCell.place(GuideChannelLabel(activity, position == navigationIndex.element).apply { text = c.name; setTextSize(TypedValue.COMPLEX_UNIT_PX, channelText); setTextColor(Color.WHITE); gravity = Gravity.CENTER_VERTICAL; includeFontPadding = false; isSingleLine = true; if (position != navigationIndex.element) ellipsize = TextUtils.TruncateAt.END }, 74, 0, channelNameWidth, rowHeight)
        if (CatchupPolicy.days(c) > 0) channelCell.place(NNIcon(activity, "rewind", Color.LTGRAY).apply { contentDescription = "Catch-up available"; isClickable = true; setOnClickListener { activity.showCatchup(c) } }, channelWidth - 33, (rowHeight - 20)/2, 23, 20)
        // Programme cells are counted in placement order, and each cell captures its own index for
        // selectRow.
        var cellIndex = 0
        fun placeProgramme(title: String, x: Int, w: Int, programme: Programme?, channelFallback: Boolean) {
            val index = cellIndex++
            val replayable = programme != null && CatchupPolicy.days(c) > 0 && programme.start <= System.currentTimeMillis() && programme.start >= System.currentTimeMillis() - CatchupPolicy.days(c) * 86400000L
            val cell = LinearLayout(activity)
            cell.orientation = LinearLayout.VERTICAL
            cell.setPadding(12, 5, 6, 5)
            // The cell for the programme airing now (start <= now < end) gets the accent
            // treatment.
            cell.background = guideDarkCell(activity.accent, programme != null && programme.start <= System.currentTimeMillis() && System.currentTimeMillis() < programme.end)
            cell.isFocusable = false
            cell.isSelected = position == navigationIndex.element
            cell.isClickable = true
            // The tag holds the Programme itself, or a fixed string for the placeholder.
            cell.tag = programme ?: "empty-programme"
            // A replayable title gets a fixed marker prefix. The placeholder label scrolls the
            // channel name, while real titles stay on one ellipsized line.
            cell.addView(activity.label((if (replayable) "\u226a " else "") + title, programmeText, true).also { label -> if (channelFallback) label.scrollChannelName(position == navigationIndex.element) else { label.maxLines = 1; label.ellipsize = TextUtils.TruncateAt.END } }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            if (programme != null) cell.addView(activity.label(programme.time(), 13f, false, MaterialSurfaces.onSurfaceVariant).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 20))
            // A placeholder cell announces only the channel name.
            cell.contentDescription = c.name + if (channelFallback) "" else ": $title ${programme?.time().orEmpty()}"
            cell.setOnClickListener { selectRow.element(position, index); showGuidePlay(activity, playing, preview, previewWidth, inspected, selectedProgramme, local, channelName, programmeTitle, timing, duration, progress, description, next, logo, star, c, programme) }
            cell.setOnLongClickListener { selectRow.element(position, index); channelOptions.element(c); true }; row.place(cell, x, 0, w, rowHeight)
        }
        // Null entries from programmesInWindow are dropped before layout.
        val shownProgrammes = programmesInWindow(local, start, windowDuration, timelineWidth, c).filterNotNull()
        // When there is nothing to show, one placeholder spans the whole timeline and carries no
        // programme.
        if (shownProgrammes.isEmpty()) placeProgramme(c.name, programmeX, timelineWidth.element, null, true)
        else shownProgrammes.forEach { programme -> GuideTimeline.box(programme.start, programme.end, start, windowDuration.element, timelineWidth.element)?.takeIf { it.width > 6 }?.let { placeProgramme(programme.title, programmeX + it.x, (it.width - 3).coerceAtLeast(1), programme, false) } }
        // The initial highlight matches the focused row, and showSelection can change it later
        // without rebuilding the row.
        row.foreground = if (position == navigationIndex.element) panel(0, activity.accent, 11f, 2) else null
        // The loop starts at child 1, which skips the channel cell, so only programme cells toggle
        // selection while the channel panel is reset to its plain background.
        row.showSelection = { selected -> row.foreground = if (selected) panel(0, activity.accent, 11f, 2) else null; channelCell.background = guideDarkPanel(8f); name.scrolling = selected; for (index in 1 until row.childCount) row.getChildAt(index).isSelected = selected }
        return row
    }
}
