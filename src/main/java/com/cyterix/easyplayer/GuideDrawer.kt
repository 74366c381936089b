/*
 * Helpers for a TV-style programme guide: callbacks that react to channel options and to grid
 * requests, and the slide of a category drawer that reshapes the timeline as it moves. State is
 * shared through Kotlin Ref holders (IntRef, LongRef, FloatRef, ObjectRef), so every callback and
 * animator listener reads and writes the same values. For the drawer, showGuideSetCategories
 * chooses a target offset and drives showGuideApplyCategoryGeometry once per frame. That function
 * derives timeline width and window duration from the offset, lays out views, ticks and programme
 * cells, then calls showGuidePositionNow to place the current-time marker.
 */
package com.cyterix.easyplayer

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.FloatRef
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.LongRef
import kotlin.jvm.internal.Ref.ObjectRef

/**
 * Builds the per-channel callback; the block given to showChannelOptions rebuilds the category
 * rows with the search box's current text, re-renders the guide at the current navigation index,
 * then reselects the channel's row.
 */
fun showGuideChannelOptions(
    activity: NNActivity,
    search: EditText,
    navigationIndex: IntRef,
    shown: ObjectRef<List<Channel>>,
    choices: ObjectRef<List<Category>>,
    all: ObjectRef<List<Channel>>,
    cats: ListView,
    showHistory: Boolean,
    categoryHeight: Int,
    sideWidth: Int,
    categoryText: Float,
    channelsByCategory: ObjectRef<Map<String, List<Channel>>>,
    navigationColumn: IntRef,
    rows: GuideGridView,
    updateEmpty: ObjectRef<() -> Unit>,
    inspected: ObjectRef<Channel?>,
    selectedProgramme: ObjectRef<Programme?>,
    channelName: TextView,
    programmeTitle: TextView,
    timing: TextView,
    duration: TextView,
    description: TextView,
    next: TextView,
    progress: ProgressBar,
    logo: ImageView,
    star: NNIcon,
    local: MutableMap<String, List<Programme>>,
    start: Long,
    windowDuration: LongRef,
    timelineWidth: IntRef,
    preview: FrameLayout,
    guideRequestRunning: BooleanRef,
    checkedXml: MutableSet<String>
): (Channel) -> Unit = { channel ->
    activity.showChannelOptions(channel) {
        showGuideCategoryRows(choices, activity, all, cats, showHistory, categoryHeight, sideWidth, categoryText, search.text.toString())
        showGuideRender( activity, shown, all, channelsByCategory, navigationIndex, navigationColumn, rows, updateEmpty, inspected, selectedProgramme, channelName, programmeTitle, timing, duration, description, next, progress, logo, star, local, start, windowDuration, timelineWidth, preview, guideRequestRunning, checkedXml, navigationIndex.element)
        // Matches by id; if the channel is no longer in shown, indexOfFirst gives -1 and no
        // programme is selected.
        shown.element.indexOfFirst { it.id == channel.id }.takeIf { it >= 0 }?.let {
            showGuideSelectProgramme(shown, navigationIndex, navigationColumn, rows, local, start, windowDuration, timelineWidth, inspected, selectedProgramme, preview, channelName, programmeTitle, timing, duration, progress, description, next, logo, activity, star, it, 0)
        }
    }
}

/**
 * Returns a two-Int callback that ignores both arguments and always forwards the shared guide
 * state to requestVisibleGuide.
 */
fun showGuideVisibleRowsChanged(
    guideRequestRunning: BooleanRef,
    shown: ObjectRef<List<Channel>>,
    rows: GuideGridView,
    activity: NNActivity,
    start: Long,
    checkedXml: MutableSet<String>,
    local: MutableMap<String, List<Programme>>,
    navigationIndex: IntRef,
    inspected: ObjectRef<Channel?>,
    navigationColumn: IntRef,
    windowDuration: LongRef,
    timelineWidth: IntRef,
    selectedProgramme: ObjectRef<Programme?>,
    preview: FrameLayout,
    channelName: TextView,
    programmeTitle: TextView,
    timing: TextView,
    duration: TextView,
    progress: ProgressBar,
    description: TextView,
    next: TextView,
    logo: ImageView,
    star: NNIcon
): (Int, Int) -> Unit = { _, _ ->
    requestVisibleGuide(guideRequestRunning, shown, rows, activity, start, checkedXml, local, navigationIndex, inspected, navigationColumn, windowDuration, timelineWidth, selectedProgramme, preview, channelName, programmeTitle, timing, duration, progress, description, next, logo, star)
}

/**
 * Maps the current time onto the timeline. Example: now 30 minutes after start, a 5_400_000 ms
 * window and a 900 px width give x = 1_800_000 / 5_400_000 * 900 = 300, plus offset.
 */
private fun showGuidePositionNow(
    timelineX: Int,
    panelOffset: FloatRef,
    start: Long,
    windowDuration: LongRef,
    timelineWidth: IntRef,
    rightEdge: Int,
    nowLine: View,
    nowDot: View,
    nowLabel: TextView,
    fmt: SimpleDateFormat,
    date: TextView
) {
    val now = System.currentTimeMillis()
    // Subtracting the panel offset makes the marker follow the drawer slide in step with the
    // programme cells.
    val offset = timelineX - panelOffset.element.toInt()
    val x = ((now - start).toDouble() / windowDuration.element * timelineWidth.element).toInt() + offset
    // Outside offset..rightEdge the line and dot are hidden together.
    val visible = x in offset..rightEdge
    nowLine.visibility = if (visible) View.VISIBLE else View.GONE
    nowDot.visibility = nowLine.visibility
    // The label stays hidden in every case, though its position and text are still kept current
    // below.
    nowLabel.visibility = View.GONE
    if (visible) {
        nowLine.layoutParams = (nowLine.layoutParams as FrameLayout.LayoutParams).also { it.leftMargin = x }
        nowDot.layoutParams = (nowDot.layoutParams as FrameLayout.LayoutParams).also { it.leftMargin = x - 5 }
        // Centres an 82 px label on x, clamped to the visible span; for x = offset + 10, x - 41
        // falls below offset and is clamped to offset. coerceIn throws if rightEdge - 82 is below
        // offset.
        nowLabel.layoutParams = (nowLabel.layoutParams as FrameLayout.LayoutParams).also { it.leftMargin = (x - 41).coerceIn(offset, rightEdge - 82) }
        nowLabel.text = fmt.format(Date(now))
    }
    // The clock and weekday text update even when the marker is off screen.
    date.text = fmt.format(Date(now)) + "\n" + SimpleDateFormat("EEE, MMM d", Locale.getDefault()).format(Date(now))
}

/**
 * offset runs from 0 (drawer open) to drawerTravel (closed). With drawerTravel 300, base width 900
 * and offset 150, ratio is 0.5, so width becomes 1050 and the window 6_300_000 ms; the window
 * spans 90 minutes when open and 120 when closed.
 */
fun showGuideApplyCategoryGeometry(
    panelOffset: FloatRef,
    drawerTravel: Int,
    timelineWidth: IntRef,
    baseTimelineWidth: Int,
    windowDuration: LongRef,
    loading: TextView,
    channelName: TextView,
    programmeTitle: TextView,
    progress: ProgressBar,
    description: TextView,
    next: TextView,
    rule: View,
    rows: GuideGridView,
    moving: List<View>,
    panel: FrameLayout,
    ticks: List<TextView>,
    programmeX: Int,
    original: Map<View,Triple<Int,Int,Int>>,
    timelineX: Int,
    start: Long,
    rightEdge: Int,
    nowLine: View,
    nowDot: View,
    nowLabel: TextView,
    fmt: SimpleDateFormat,
    date: TextView,
    offset: Float
) {
    panelOffset.element = offset
    val ratio = (offset / drawerTravel).coerceIn(0f, 1f)
    timelineWidth.element = (baseTimelineWidth + drawerTravel * ratio).toInt()
    windowDuration.element = (5_400_000f + 1_800_000f * ratio).toLong()
    // Views in this set widen by the offset; the other moving views only shift left.
    val resizable = setOf(loading, channelName, programmeTitle, progress, description, next, rule, rows)
    moving.forEach { view ->
        val (left, oldWidth, _) = original.getValue(view)
        val margin = left - offset.toInt()
        val width = oldWidth + if (view in resizable) offset.toInt() else 0
        val layout = view.layoutParams as FrameLayout.LayoutParams
        // Layout params are reassigned only on change, because setting them requests a new layout
        // on every animation frame.
        if (layout.leftMargin != margin || layout.width != width) view.layoutParams = layout.also {
            it.leftMargin = margin
            it.width = width
        }
    }
    panel.translationX = -offset
    // One tick every 30 minutes across the visible window
    ticks.forEachIndexed { index, label ->
        val layout = label.layoutParams as FrameLayout.LayoutParams
        // Places a tick every 30 minutes in pixels: with width 900 and a 5_400_000 ms window, tick
        // 2 sits 3_600_000 / 6000 = 600 px past timelineX - offset.
        layout.leftMargin = ((timelineX - offset) + index * 1_800_000L * (timelineWidth.element / windowDuration.element.toDouble())).toInt()
        label.layoutParams = layout
        // Ticks at or past the window end are hidden: at 90 minutes ticks 0-2 show, while tick 3
        // (90 min) is not below 5_400_000 and hides.
        label.visibility = if (index * 1_800_000L < windowDuration.element) View.VISIBLE else View.GONE
    }
    // Children that are not ViewGroups are skipped, and the loop below starts at 1, so each row's
    // first child is never repositioned.
    repeat(rows.childCount) { rowIndex ->
        val row = rows.getChildAt(rowIndex) as? ViewGroup ?: return@repeat
        for (x in 1 until row.childCount) {
            val item = row.getChildAt(x)
            val programme = item.tag as? Programme
            val box = programme?.let { GuideTimeline.box(it.start, it.end, start, windowDuration.element, timelineWidth.element) }
            val layout = item.layoutParams as FrameLayout.LayoutParams
            // Untagged cells span the whole timeline.
            if (programme == null) {
                layout.leftMargin = programmeX
                layout.width = timelineWidth.element
                item.visibility = View.VISIBLE
            } else if (box != null && box.width > 6) {
                layout.leftMargin = box.x + programmeX
                layout.width = (box.width - 3).coerceAtLeast(1)
                item.visibility = View.VISIBLE
            } else item.visibility = View.GONE
            item.layoutParams = layout
        }
    }
    showGuidePositionNow(timelineX, panelOffset, start, windowDuration, timelineWidth, rightEdge, nowLine, nowDot, nowLabel, fmt, date)
}

/**
 * Opens or closes the category drawer, either instantly or over a 220 ms decelerating slide, then
 * moves focus to the category list or the grid.
 */
internal fun showGuideSetCategories(
    categoryWork: SettledNavigation,
    categoriesOpen: BooleanRef,
    cats: ListView,
    categoryAnimator: ObjectRef<ValueAnimator?>,
    activity: NNActivity,
    panel: FrameLayout,
    drawerTravel: Int,
    panelOffset: FloatRef,
    timelineWidth: IntRef,
    windowDuration: LongRef,
    baseTimelineWidth: Int,
    choices: ObjectRef<List<Category>>,
    rows: GuideGridView,
    loading: TextView,
    channelName: TextView,
    programmeTitle: TextView,
    progress: ProgressBar,
    description: TextView,
    next: TextView,
    rule: View,
    moving: List<View>,
    ticks: List<TextView>,
    programmeX: Int,
    original: Map<View,Triple<Int,Int,Int>>,
    timelineX: Int,
    start: Long,
    rightEdge: Int,
    nowLine: View,
    nowDot: View,
    nowLabel: TextView,
    fmt: SimpleDateFormat,
    date: TextView,
    shown: ObjectRef<List<Channel>>,
    navigationIndex: IntRef,
    navigationColumn: IntRef,
    grid: GuideGridAdapter,
    local: MutableMap<String, List<Programme>>,
    open: Boolean,
    focusGrid: Boolean = true,
    animate: Boolean = true
) {
    // Pending category work is flushed on every close request, even when the drawer is already
    // closed.
    if (!open) categoryWork.flush()
    // No state change: only the list focus is reasserted when open.
    if (categoriesOpen.element == open) {
        if (open) cats.requestFocus()
        return
    }
    // Listeners are removed before cancel, because cancel would otherwise run the old
    // onAnimationEnd and snap the geometry to a stale target.
    categoryAnimator.element?.removeAllListeners()
    categoryAnimator.element?.cancel()
    categoryAnimator.element = null
    categoriesOpen.element = open
    activity.drawerHasFocus = open
    panel.visibility = View.VISIBLE
    // Open slides the panel to offset 0; closed pushes it a full drawerTravel off to the left.
    val target = if (open) 0f else drawerTravel.toFloat()
    val from = panelOffset.element
    if (!animate) {
        showGuideApplyCategoryGeometry(panelOffset, drawerTravel, timelineWidth, baseTimelineWidth, windowDuration, loading, channelName, programmeTitle, progress, description, next, rule, rows, moving, panel, ticks, programmeX, original, timelineX, start, rightEdge, nowLine, nowDot, nowLabel, fmt, date, target)
        panel.visibility = if (open) View.VISIBLE else View.INVISIBLE
        showGuideRefresh(shown, navigationIndex, navigationColumn, grid, local, start, windowDuration, timelineWidth)
    } else {
        // Refresh with the wider of the current and target geometry, then restore it before animating
        val oldWidth = timelineWidth.element
        val oldDuration = windowDuration.element
        // Closing from fully open refreshes with width base + drawerTravel and a 7_200_000 ms
        // window; opening keeps the wider current values, because maxOf picks them.
        timelineWidth.element = maxOf(oldWidth, baseTimelineWidth + if (open) 0 else drawerTravel)
        windowDuration.element = maxOf(oldDuration, if (open) 5_400_000L else 7_200_000L)
        showGuideRefresh(shown, navigationIndex, navigationColumn, grid, local, start, windowDuration, timelineWidth)
        timelineWidth.element = oldWidth
        windowDuration.element = oldDuration
        // Lays the views out at the starting offset again after the temporary refresh geometry.
        showGuideApplyCategoryGeometry(panelOffset, drawerTravel, timelineWidth, baseTimelineWidth, windowDuration, loading, channelName, programmeTitle, progress, description, next, rule, rows, moving, panel, ticks, programmeX, original, timelineX, start, rightEdge, nowLine, nowDot, nowLabel, fmt, date, from)
        categoryAnimator.element = ValueAnimator.ofFloat(from, target).apply {
            duration = 220; interpolator = DecelerateInterpolator()
            addUpdateListener { showGuideApplyCategoryGeometry(panelOffset, drawerTravel, timelineWidth, baseTimelineWidth, windowDuration, loading, channelName, programmeTitle, progress, description, next, rule, rows, moving, panel, ticks, programmeX, original, timelineX, start, rightEdge, nowLine, nowDot, nowLabel, fmt, date, it.animatedValue as Float) }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // The identity check keeps a newer animator, stored by a later call, from
                    // being cleared.
                    if (categoryAnimator.element === animation) categoryAnimator.element = null
                    panelOffset.element = target; panel.translationX = -target
                    panel.visibility = if (open) View.VISIBLE else View.INVISIBLE
                    if (target == 0f) { timelineWidth.element = baseTimelineWidth; windowDuration.element = 5_400_000L }
                    else timelineWidth.element = baseTimelineWidth + drawerTravel
                    showGuideApplyCategoryGeometry(panelOffset, drawerTravel, timelineWidth, baseTimelineWidth, windowDuration, loading, channelName, programmeTitle, progress, description, next, rule, rows, moving, panel, ticks, programmeX, original, timelineX, start, rightEdge, nowLine, nowDot, nowLabel, fmt, date, target)
                    // A final refresh runs with the settled geometry.
                    showGuideRefresh(shown, navigationIndex, navigationColumn, grid, local, start, windowDuration, timelineWidth)
                }
            }); start()
        }
    }
    // Focus and selection are set right after the animation starts, not when it ends.
    if (open) {
        // Selects the entry whose id equals activity.liveCategory; with no match (-1) the list
        // selection is left alone.
        val selected = choices.element.indexOfFirst { it.id == activity.liveCategory }
        if (selected >= 0 && cats.selectedItemPosition != selected) cats.setSelection(selected)
        cats.requestFocus()
    } else if (focusGrid) rows.requestFocus()
}
