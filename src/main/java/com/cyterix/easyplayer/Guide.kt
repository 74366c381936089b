/*
 * Handles input and focus on the programme guide screen: keys on the channel grid, the long-press
 * timer, grid focus changes, the back key and the category drawer. State is shared through Ref
 * boxes passed in by the caller, so writes here to values such as navigationIndex, pressChannel or
 * pressOpened are seen by every function given the same box. A confirm key-down records the
 * channel and column under the cursor and posts longPress. Then either the timer runs
 * showGuideLongPressFired to open channel options, or key-up plays the channel if nothing changed.
 * Arrow keys and focus changes go through showGuideSelectProgramme, while category choices set
 * activity.liveCategory and queue a grid re-render on categoryWork.
 */
package com.cyterix.easyplayer

import android.animation.ValueAnimator
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import java.text.SimpleDateFormat
import kotlin.jvm.internal.Ref

/**
 * Body of the longPress runnable posted at confirm key-down. It opens options only if the guide is
 * still the current screen, the grid still has focus and the channel under the cursor has the id
 * recorded in pressChannel, so moving to another row during the hold opens nothing. The column is
 * not compared here. Setting pressOpened before opening options makes the matching key-up skip
 * playback.
 */
fun showGuideLongPressFired(
    shown: Ref.ObjectRef<List<Channel>>,
    navigationIndex: Ref.IntRef,
    activity: NNActivity,
    rows: GuideGridView,
    pressChannel: Ref.ObjectRef<String?>,
    pressOpened: Ref.BooleanRef,
    channelOptions: Ref.ObjectRef<(Channel) -> Unit>
) {
    // getOrNull gives null when navigationIndex is outside shown, for example when the list is
    // empty, and a null channel skips the options.
    val channel = shown.element.getOrNull(navigationIndex.element)
    if (activity.screen == "guide" && rows.hasFocus() && channel != null && channel.id == pressChannel.element) { pressOpened.element = true; channelOptions.element(channel) }
}

/**
 * Resets press state: it unposts any pending longPress and clears the recorded channel and the
 * opened flag, so a stale press cannot fire options or play later.
 */
fun showGuideCancelPress(activity: NNActivity, longPress: Runnable, pressChannel: Ref.ObjectRef<String?>, pressOpened: Ref.BooleanRef) {
    activity.handler.removeCallbacks(longPress); pressChannel.element = null; pressOpened.element = false
}

// Menu opens channel options, confirm keys play on release (or open options on long press), arrows move the cursor.
fun showGuideKeyEvent(
    rows: GuideGridView, cancelGuidePress: Ref.ObjectRef<() -> Unit>, shown: Ref.ObjectRef<List<Channel>>, navigationIndex: Ref.IntRef, pressChannel: Ref.ObjectRef<String?>, pressColumn: Ref.IntRef, navigationColumn: Ref.IntRef, activity: NNActivity, longPress: Runnable, pressOpened: Ref.BooleanRef, channelOptions: Ref.ObjectRef<(Channel) -> Unit>,
    local: MutableMap<String, List<Programme>>, start: Long, windowDuration: Ref.LongRef, timelineWidth: Ref.IntRef, playing: Ref.ObjectRef<Channel?>, preview: FrameLayout, previewWidth: Int, inspected: Ref.ObjectRef<Channel?>, selectedProgramme: Ref.ObjectRef<Programme?>, channelName: TextView, programmeTitle: TextView, timing: TextView, duration: TextView, progress: ProgressBar, description: TextView, next: TextView, logo: ImageView, star: NNIcon,
    categoryWork: SettledNavigation, categoriesOpen: Ref.BooleanRef, cats: ListView, categoryAnimator: Ref.ObjectRef<ValueAnimator?>, panel: FrameLayout, drawerTravel: Int, panelOffset: Ref.FloatRef, baseTimelineWidth: Int, choices: Ref.ObjectRef<List<Category>>, loading: TextView, rule: View, moving: List<View>, ticks: List<TextView>,
    programmeX: Int, original: Map<View, Triple<Int, Int, Int>>, timelineX: Int, rightEdge: Int, nowLine: View, nowDot: View, nowLabel: TextView, fmt: SimpleDateFormat, date: TextView, grid: GuideGridAdapter,
    event: KeyEvent
): Boolean {
    // Four keys count as confirm: D-pad center, Enter, numpad Enter and gamepad A.
    val key = event.keyCode; val center = key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER || key == KeyEvent.KEYCODE_BUTTON_A
    // Menu acts once, on the first ACTION_DOWN (repeatCount 0). It cancels any pending press and
    // opens options for the row under the cursor. Its repeats and its ACTION_UP still return true,
    // so they count as handled.
    if (rows.hasFocus() && key == KeyEvent.KEYCODE_MENU) { if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) { cancelGuidePress.element(); shown.element.getOrNull(navigationIndex.element)?.let { channelOptions.element(it) } }; return true }
    // On key-up the channel plays only if the long press did not open options, the system did not
    // cancel the key, and the cursor is still on the channel and column recorded at key-down. For
    // example, pressing on column 2 and releasing after moving to column 3 plays nothing. Press
    // state is cleared before playing. The programme passed along is the one at navigationColumn
    // in programmesInWindow, or null if that index is past the list.
    if (rows.hasFocus() && center) {
        // The first key-down starts a press: it cancels the previous one, records the channel id
        // and column, and posts longPress after the system long-press timeout. Auto-repeat downs
        // during a hold do not repost, so the timer runs from the first down.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) { cancelGuidePress.element(); pressChannel.element = shown.element.getOrNull(navigationIndex.element)?.id; pressColumn.element = navigationColumn.element; activity.handler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout().toLong()) }
        else if (event.action == KeyEvent.ACTION_UP) { val shouldPlay = !pressOpened.element && !event.isCanceled && pressChannel.element == shown.element.getOrNull(navigationIndex.element)?.id && pressColumn.element == navigationColumn.element; cancelGuidePress.element(); if (shouldPlay) { shown.element.getOrNull(navigationIndex.element)?.let { channel -> showGuidePlay(activity, playing, preview, previewWidth, inspected, selectedProgramme, local, channelName, programmeTitle, timing, duration, progress, description, next, logo, star, channel, programmesInWindow(local, start, windowDuration, timelineWidth, channel).getOrNull(navigationColumn.element)) } } }
        // Confirm keys are reported as handled for every action while the grid has focus.
        return true
    }
    if (rows.hasFocus() && (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT)) {
        // Every ACTION_DOWN acts, auto-repeats included, so holding an arrow keeps moving. Up and
        // down keep the column and take the new row from GuideRowNavigation.move, given the current
        // index, a step of -1 or 1 and the channel count. Left and right keep the row and step the
        // column by one. Left at column 0 opens the category drawer instead, passing true to
        // showGuideSetCategories.
        if (event.action == KeyEvent.ACTION_DOWN) { cancelGuidePress.element(); when (key) { KeyEvent.KEYCODE_DPAD_UP -> { showGuideSelectProgramme(shown, navigationIndex, navigationColumn, rows, local, start, windowDuration, timelineWidth, inspected, selectedProgramme, preview, channelName, programmeTitle, timing, duration, progress, description, next, logo, activity, star, GuideRowNavigation.move(navigationIndex.element, -1, shown.element.size)) }; KeyEvent.KEYCODE_DPAD_DOWN -> { showGuideSelectProgramme(shown, navigationIndex, navigationColumn, rows, local, start, windowDuration, timelineWidth, inspected, selectedProgramme, preview, channelName, programmeTitle, timing, duration, progress, description, next, logo, activity, star, GuideRowNavigation.move(navigationIndex.element, 1, shown.element.size)) }; KeyEvent.KEYCODE_DPAD_LEFT -> { if (navigationColumn.element > 0) { showGuideSelectProgramme(shown, navigationIndex, navigationColumn, rows, local, start, windowDuration, timelineWidth, inspected, selectedProgramme, preview, channelName, programmeTitle, timing, duration, progress, description, next, logo, activity, star, navigationIndex.element, navigationColumn.element - 1) } else { showGuideSetCategories(categoryWork, categoriesOpen, cats, categoryAnimator, activity, panel, drawerTravel, panelOffset, timelineWidth, windowDuration, baseTimelineWidth, choices, rows, loading, channelName, programmeTitle, progress, description, next, rule, moving, ticks, programmeX, original, timelineX, start, rightEdge, nowLine, nowDot, nowLabel, fmt, date, shown, navigationIndex, navigationColumn, grid, local, true) } }; KeyEvent.KEYCODE_DPAD_RIGHT -> { showGuideSelectProgramme(shown, navigationIndex, navigationColumn, rows, local, start, windowDuration, timelineWidth, inspected, selectedProgramme, preview, channelName, programmeTitle, timing, duration, progress, description, next, logo, activity, star, navigationIndex.element, navigationColumn.element + 1) } } }
        // Arrow key-ups are consumed too, so only the down events move the cursor.
        return true
    }
    // Any other key, or any key while the grid lacks focus, is left for the caller to handle.
    return false
}

/**
 * Closes the category drawer only when categoriesOpen is set; when the drawer is already closed
 * the call does nothing.
 */
fun showGuideHideCategories(
    categoriesOpen: Ref.BooleanRef, categoryWork: SettledNavigation, cats: ListView, categoryAnimator: Ref.ObjectRef<ValueAnimator?>, activity: NNActivity, panel: FrameLayout, drawerTravel: Int, panelOffset: Ref.FloatRef, timelineWidth: Ref.IntRef, windowDuration: Ref.LongRef, baseTimelineWidth: Int,
    choices: Ref.ObjectRef<List<Category>>, rows: GuideGridView, loading: TextView, channelName: TextView, programmeTitle: TextView, progress: ProgressBar, description: TextView, next: TextView, rule: View, moving: List<View>, ticks: List<TextView>,
    programmeX: Int, original: Map<View, Triple<Int, Int, Int>>, timelineX: Int, start: Long, rightEdge: Int, nowLine: View, nowDot: View, nowLabel: TextView, fmt: SimpleDateFormat, date: TextView, shown: Ref.ObjectRef<List<Channel>>, navigationIndex: Ref.IntRef, navigationColumn: Ref.IntRef, grid: GuideGridAdapter, local: MutableMap<String, List<Programme>>
) {
    if (categoriesOpen.element) {
        // Ends with false, false, whereas the left-arrow and back paths pass a single true.
        showGuideSetCategories(categoryWork, categoriesOpen, cats, categoryAnimator, activity, panel, drawerTravel, panelOffset, timelineWidth, windowDuration, baseTimelineWidth, choices, rows, loading, channelName, programmeTitle, progress, description, next, rule, moving, ticks, programmeX, original, timelineX, start, rightEdge, nowLine, nowDot, nowLabel, fmt, date, shown, navigationIndex, navigationColumn, grid, local, false, false)
    }
}

/**
 * Reacts to the grid gaining or losing focus, keeping the remembered row and column across both.
 */
fun showGuideGridFocusChanged(
    cancelGuidePress: Ref.ObjectRef<() -> Unit>, enterGrid: Ref.ObjectRef<() -> Unit>, navigationIndex: Ref.IntRef, navigationColumn: Ref.IntRef, shown: Ref.ObjectRef<List<Channel>>, rows: GuideGridView,
    local: MutableMap<String, List<Programme>>, start: Long, windowDuration: Ref.LongRef, timelineWidth: Ref.IntRef, inspected: Ref.ObjectRef<Channel?>, selectedProgramme: Ref.ObjectRef<Programme?>, preview: FrameLayout, channelName: TextView, programmeTitle: TextView, timing: TextView, duration: TextView, progress: ProgressBar, description: TextView, next: TextView, logo: ImageView, activity: NNActivity, star: NNIcon, grid: GuideGridAdapter, view: View, focused: Boolean
) {
    // Losing focus cancels any pending long press, so a confirm held while focus leaves the grid
    // neither opens options nor plays on release.
    if (!focused) cancelGuidePress.element()
    // Gaining focus runs enterGrid, then reselects the stored row and column, which repaints the
    // details for that cell. Losing focus calls showGuideRefresh with the same position instead.
    if (focused) { enterGrid.element(); showGuideSelectProgramme(shown, navigationIndex, navigationColumn, rows, local, start, windowDuration, timelineWidth, inspected, selectedProgramme, preview, channelName, programmeTitle, timing, duration, progress, description, next, logo, activity, star, navigationIndex.element, navigationColumn.element) } else showGuideRefresh(shown, navigationIndex, navigationColumn, grid, local, start, windowDuration, timelineWidth)
}

/**
 * Back works in two steps: with the drawer closed it opens the category drawer, and with the
 * drawer already open it leaves for the home screen through activity.showHome.
 */
fun showGuideBackPressed(
    categoriesOpen: Ref.BooleanRef, activity: NNActivity, categoryWork: SettledNavigation, cats: ListView, categoryAnimator: Ref.ObjectRef<ValueAnimator?>, panel: FrameLayout, drawerTravel: Int, panelOffset: Ref.FloatRef, timelineWidth: Ref.IntRef, windowDuration: Ref.LongRef, baseTimelineWidth: Int,
    choices: Ref.ObjectRef<List<Category>>, rows: GuideGridView, loading: TextView, channelName: TextView, programmeTitle: TextView, progress: ProgressBar, description: TextView, next: TextView, rule: View, moving: List<View>, ticks: List<TextView>,
    programmeX: Int, original: Map<View, Triple<Int, Int, Int>>, timelineX: Int, start: Long, rightEdge: Int, nowLine: View, nowDot: View, nowLabel: TextView, fmt: SimpleDateFormat, date: TextView, shown: Ref.ObjectRef<List<Channel>>, navigationIndex: Ref.IntRef, navigationColumn: Ref.IntRef, grid: GuideGridAdapter, local: MutableMap<String, List<Programme>>
) { if (!categoriesOpen.element) showGuideSetCategories(categoryWork, categoriesOpen, cats, categoryAnimator, activity, panel, drawerTravel, panelOffset, timelineWidth, windowDuration, baseTimelineWidth, choices, rows, loading, channelName, programmeTitle, progress, description, next, rule, moving, ticks, programmeX, original, timelineX, start, rightEdge, nowLine, nowDot, nowLabel, fmt, date, shown, navigationIndex, navigationColumn, grid, local, true) else activity.showHome() }

/**
 * Makes the category at index the live one and schedules the grid to follow it.
 */
fun showGuideFocusCategory(choices: Ref.ObjectRef<List<Category>>, activity: NNActivity, cats: ListView, categoryWork: SettledNavigation, shown: Ref.ObjectRef<List<Channel>>, all: Ref.ObjectRef<List<Channel>>, channelsByCategory: Ref.ObjectRef<Map<String, List<Channel>>>, navigationIndex: Ref.IntRef, navigationColumn: Ref.IntRef, rows: GuideGridView, updateEmpty: Ref.ObjectRef<() -> Unit>, inspected: Ref.ObjectRef<Channel?>, selectedProgramme: Ref.ObjectRef<Programme?>, channelName: TextView, programmeTitle: TextView, timing: TextView, duration: TextView, description: TextView, next: TextView, progress: ProgressBar, logo: ImageView, star: NNIcon, local: MutableMap<String, List<Programme>>, start: Long, windowDuration: Ref.LongRef, timelineWidth: Ref.IntRef, preview: FrameLayout, guideRequestRunning: Ref.BooleanRef, checkedXml: MutableSet<String>, index: Int) {
    // An index outside choices, or a category that is already live, returns early, so focusing the
    // same item again queues no further render.
    val selected = choices.element.getOrNull(index) ?: return; if (activity.liveCategory == selected.id) return
    // liveCategory is written before notifyDataSetChanged, so the list redraw reads the new value.
    val old = choices.element.indexOfFirst { it.id == activity.liveCategory }; activity.liveCategory = selected.id
    (cats.adapter as? BaseAdapter)?.notifyDataSetChanged()
    // The grid is not rebuilt inline. The render is submitted to categoryWork, which later runs
    // showGuideFocusCategoryDone with the same shared state.
    categoryWork.submit { showGuideFocusCategoryDone(activity, shown, all, channelsByCategory, navigationIndex, navigationColumn, rows, updateEmpty, inspected, selectedProgramme, channelName, programmeTitle, timing, duration, description, next, progress, logo, star, local, start, windowDuration, timelineWidth, preview, guideRequestRunning, checkedXml) }
}

/**
 * Work item run by categoryWork; it hands every piece of shared state unchanged to
 * showGuideRender.
 */
fun showGuideFocusCategoryDone(activity: NNActivity, shown: Ref.ObjectRef<List<Channel>>, all: Ref.ObjectRef<List<Channel>>, channelsByCategory: Ref.ObjectRef<Map<String, List<Channel>>>, navigationIndex: Ref.IntRef, navigationColumn: Ref.IntRef, rows: GuideGridView, updateEmpty: Ref.ObjectRef<() -> Unit>, inspected: Ref.ObjectRef<Channel?>, selectedProgramme: Ref.ObjectRef<Programme?>, channelName: TextView, programmeTitle: TextView, timing: TextView, duration: TextView, description: TextView, next: TextView, progress: ProgressBar, logo: ImageView, star: NNIcon, local: MutableMap<String, List<Programme>>, start: Long, windowDuration: Ref.LongRef, timelineWidth: Ref.IntRef, preview: FrameLayout, guideRequestRunning: Ref.BooleanRef, checkedXml: MutableSet<String>) {
    // Re-renders the grid for the newly focused category.
    showGuideRender(activity, shown, all, channelsByCategory, navigationIndex, navigationColumn, rows, updateEmpty, inspected, selectedProgramme, channelName, programmeTitle, timing, duration, description, next, progress, logo, star, local, start, windowDuration, timelineWidth, preview, guideRequestRunning, checkedXml)
}

/**
 * Click handler for the category list. Only the clicked position is used; the adapter view, the
 * item view and the row id are ignored.
 */
fun showGuideCategoryClicked(choices: Ref.ObjectRef<List<Category>>, activity: NNActivity, cats: ListView, categoryWork: SettledNavigation, shown: Ref.ObjectRef<List<Channel>>, all: Ref.ObjectRef<List<Channel>>, channelsByCategory: Ref.ObjectRef<Map<String, List<Channel>>>, navigationIndex: Ref.IntRef, navigationColumn: Ref.IntRef, rows: GuideGridView, updateEmpty: Ref.ObjectRef<() -> Unit>, inspected: Ref.ObjectRef<Channel?>, selectedProgramme: Ref.ObjectRef<Programme?>, channelName: TextView, programmeTitle: TextView, timing: TextView, duration: TextView, description: TextView, next: TextView, progress: ProgressBar, logo: ImageView, star: NNIcon, local: MutableMap<String, List<Programme>>, start: Long, windowDuration: Ref.LongRef, timelineWidth: Ref.IntRef, preview: FrameLayout, guideRequestRunning: Ref.BooleanRef, checkedXml: MutableSet<String>, categoriesOpen: Ref.BooleanRef, categoryAnimator: Ref.ObjectRef<ValueAnimator?>, panel: FrameLayout, drawerTravel: Int, panelOffset: Ref.FloatRef, baseTimelineWidth: Int, loading: TextView, rule: View, moving: List<View>, ticks: List<TextView>, programmeX: Int, original: Map<View, Triple<Int, Int, Int>>, timelineX: Int, rightEdge: Int, nowLine: View, nowDot: View, nowLabel: TextView, fmt: SimpleDateFormat, date: TextView, grid: GuideGridAdapter, parent: AdapterView<*>, view: View, position: Int, id: Long) {
    // Focusing first sets liveCategory and queues the render. A click on the category that is
    // already live skips that step and only closes the drawer.
    showGuideFocusCategory(choices, activity, cats, categoryWork, shown, all, channelsByCategory, navigationIndex, navigationColumn, rows, updateEmpty, inspected, selectedProgramme, channelName, programmeTitle, timing, duration, description, next, progress, logo, star, local, start, windowDuration, timelineWidth, preview, guideRequestRunning, checkedXml, position)
    // The drawer is then closed with a single false, unlike the false, false that
    // showGuideHideCategories passes.
    showGuideSetCategories(categoryWork, categoriesOpen, cats, categoryAnimator, activity, panel, drawerTravel, panelOffset, timelineWidth, windowDuration, baseTimelineWidth, choices, rows, loading, channelName, programmeTitle, progress, description, next, rule, moving, ticks, programmeX, original, timelineX, start, rightEdge, nowLine, nowDot, nowLabel, fmt, date, shown, navigationIndex, navigationColumn, grid, local, false)
}
