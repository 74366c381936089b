/*
 * Drives the guide screen: it fills the detail panel for the focused channel and programme, starts
 * a preview or fullscreen playback, works out which programmes fall inside the visible time
 * window, keeps the focused row and column in range, and loads schedules for the rows on screen in
 * batches. State is shared through Ref holders (the shown channels, the navigation row and column,
 * the inspected channel, the selected programme, the window length and the timeline width) and
 * through the local map from channel id to programmes. Focus flows from selectFromGrid through
 * showGuideSelectProgramme into showGuideDetails. Fetched schedules are merged into local before
 * rows are rebound and the panel is redrawn.
 */
package com.cyterix.easyplayer

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

// Guide helpers: the detail panel, the playback preview, the programme windowing,
// and the loading of visible guide rows.

internal fun goHome(activity: NNActivity) = activity.showHome()

/**
 * Returns to the guide, asking it to return to playback when the caller requests it or when a live
 * preview is waiting to be resumed.
 */
internal fun reshowGuide(activity: NNActivity, returnToPlayback: Boolean) {
    activity.showGuide(returnToPlayback || activity.resumeLivePreview != null)
}

internal fun noAction() = Unit

/**
 * Records the channel as inspected and picks the programme to show: the one passed in, or else the
 * first scheduled programme that has not yet ended. It then fills every panel field from that
 * choice. With no schedule, the fields fall back to placeholder texts and a zero progress bar.
 */
internal fun showGuideDetails(
    inspected: Ref.ObjectRef<Channel?>,
    selectedProgramme: Ref.ObjectRef<Programme?>,
    local: MutableMap<String, List<Programme>>,
    preview: FrameLayout,
    channelName: TextView,
    programmeTitle: TextView,
    timing: TextView,
    duration: TextView,
    progress: ProgressBar,
    description: TextView,
    next: TextView,
    logo: ImageView,
    activity: NNActivity,
    star: NNIcon,
    channel: Channel,
    p: Programme? = null,
) {
    inspected.element = channel
    val schedule = local[channel.id]
    selectedProgramme.element = p ?: schedule?.firstOrNull { it.end > System.currentTimeMillis() }
    val programme = selectedProgramme.element
    val now = System.currentTimeMillis()
    // Pointing right-focus at the preview itself keeps a D-pad right press from moving focus out
    // of the preview.
    preview.nextFocusRightId = preview.id
    channelName.text = channel.name
    programmeTitle.text = programme?.title ?: "No programme information"
    timing.text = programme?.time() ?: ""
    // Whole minutes, never below 1. A 90,000 ms programme shows "1 min", and a 30,000 ms one
    // rounds down to 0 and is raised to 1.
    duration.text = programme?.let { item -> ((item.end - item.start) / 60_000).coerceAtLeast(1).toString() + " min" } ?: ""
    progress.progress = programme?.let { item ->
        val percent = (now - item.start).toDouble() / (item.end - item.start).coerceAtLeast(1) * 1000
        percent.toInt().coerceIn(0, 1000)
    } ?: 0
    description.text = programme?.description?.let { if (it.isBlank()) "No description provided" else it } ?: "Select this channel to preview."
    // The following programme is the first one starting at or after the shown programme's end, or
    // after now when nothing is shown.
    val followingProgramme = local[channel.id]?.firstOrNull { it.start >= (programme?.end ?: now) }
    next.text = followingProgramme?.let { comingUp -> "Next: ${comingUp.title}   ${comingUp.time()}" } ?: ""
    // The old logo is cleared first, so an earlier channel's logo never stays on screen when the
    // new icon is not loaded.
    logo.tag = null
    logo.setImageDrawable(null)
    // The "http" prefix also matches https URLs. Any other icon value leaves the logo empty.
    if (channel.icon.startsWith("http")) activity.loadArtwork(logo, channel.icon)
    val isFavorite = activity.favorite(channel, "live")
    star.visibility = if (isFavorite) View.VISIBLE else View.INVISIBLE
    star.contentDescription = if (isFavorite) "Favorite" else "Not in Favorites"
}

/**
 * Handles a play request from the guide. A past programme with catchup opens fullscreen catchup. A
 * repeat request on the channel already live in the preview opens fullscreen live. Any other
 * request starts the channel in the small preview and overlays a LIVE badge.
 */
internal fun showGuidePlay(
    activity: NNActivity,
    playing: Ref.ObjectRef<Channel?>,
    preview: FrameLayout,
    previewWidth: Int,
    inspected: Ref.ObjectRef<Channel?>,
    selectedProgramme: Ref.ObjectRef<Programme?>,
    local: MutableMap<String, List<Programme>>,
    channelName: TextView,
    programmeTitle: TextView,
    timing: TextView,
    duration: TextView,
    progress: ProgressBar,
    description: TextView,
    next: TextView,
    logo: ImageView,
    star: NNIcon,
    channel: Channel,
    programme: Programme? = null,
    inspect: Boolean = true,
) {
    // The catchup case returns before the panel or the preview is touched.
    if (programme != null && CatchupPolicy.available(channel, programme, System.currentTimeMillis())) {
        return activity.showFullscreen(channel, "catchup", true, programme)
    }
    if (inspect) {
        showGuideDetails(
            inspected,
            selectedProgramme,
            local,
            preview,
            channelName,
            programmeTitle,
            timing,
            duration,
            progress,
            description,
            next,
            logo,
            activity,
            star,
            channel,
            programme,
        )
    }
    // This check comes after the details are shown, and playing still holds the previous channel
    // at this point. So only a second request for the same channel, once its player exists, goes
    // fullscreen.
    if (inspect && playing.element?.id == channel.id && activity.hasLivePlayer(channel)) {
        return activity.showFullscreen(channel, "live")
    }
    // The old surface or demo text is removed before the new content is added. The playing channel
    // is recorded before playback starts.
    preview.removeAllViews()
    playing.element = channel
    if (activity.demo) {
        activity.chosenChannel = channel
        activity.title(preview, "Preview mode - no stream", 12, 65, 320, 60, 18f).gravity = Gravity.CENTER
    } else activity.playLiveOn(
        activity.liveVideoSurface(preview),
        channel,
        inspect = inspect,
        resumeLivePreview = true,
    )
    // The badge starts 66 from the right edge and is 54 wide, which leaves a margin of 12.
    activity.title(
        preview,
        "LIVE",
        previewWidth - 66,
        10,
        54,
        26,
        16f,
        true,
    ).apply { gravity = Gravity.CENTER }.background = panel(activity.accent, 0, 7f)
}

internal fun ignoreCellSelection(row: Int, column: Int) = Unit

internal fun ignoreChannel(channel: Channel) = Unit

/**
 * Returns the cells for one channel row. The list is never empty, so callers can clamp a column to
 * its lastIndex without a check.
 */
internal fun programmesInWindow(
    local: MutableMap<String, List<Programme>>,
    start: Long,
    windowDuration: Ref.LongRef,
    timelineWidth: Ref.IntRef,
    channel: Channel,
): List<Programme?> {
    // The overlap test is half-open. With the window at 0 and 7,200,000 ms long, a programme
    // ending exactly at 0 or starting exactly at 7,200,000 is left out.
    val schedule = GuideSchedule.rows(local[channel.id] ?: emptyList<Programme>())
        .filter { programme ->
            !(programme.end <= start || programme.start >= start + windowDuration.element)
        }
        .filter { programme ->
            val box = GuideTimeline.box(
                programme.start,
                programme.end,
                start,
                windowDuration.element,
                timelineWidth.element,
            )
            // Programmes whose timeline box is missing or at most 6 wide are dropped. A sliver at
            // the window edge therefore never becomes a focusable cell.
            box != null && box.width > 6
        }
    // A row without visible programmes still gets one empty cell.
    return schedule.ifEmpty { listOf(null) }
}

/**
 * Clamps the focused row to the shown list, then clamps the column to that row's cells, and
 * finally redraws the grid.
 */
internal fun showGuideRefresh(
    shown: Ref.ObjectRef<List<Channel>>,
    navigationIndex: Ref.IntRef,
    navigationColumn: Ref.IntRef,
    grid: GuideGridAdapter,
    local: MutableMap<String, List<Programme>>,
    start: Long,
    windowDuration: Ref.LongRef,
    timelineWidth: Ref.IntRef,
) {
    // coerceIn throws when its maximum is below its minimum. An empty list would give a lastIndex
    // of -1, so that case resets both values to 0 instead.
    if (shown.element.isNotEmpty()) {
        navigationIndex.element = navigationIndex.element.coerceIn(0, shown.element.lastIndex)
        navigationColumn.element = navigationColumn.element.coerceIn(
            0,
            programmesInWindow(local, start, windowDuration, timelineWidth, shown.element[navigationIndex.element]).lastIndex,
        )
    } else {
        navigationIndex.element = 0
        navigationColumn.element = 0
    }
    grid.notifyDataSetChanged()
}

/**
 * Moves focus to a row and cell, both clamped, and shows that cell's details before selecting the
 * row in the view.
 */
internal fun showGuideSelectProgramme(
    shown: Ref.ObjectRef<List<Channel>>,
    navigationIndex: Ref.IntRef,
    navigationColumn: Ref.IntRef,
    rows: GuideGridView,
    local: MutableMap<String, List<Programme>>,
    start: Long,
    windowDuration: Ref.LongRef,
    timelineWidth: Ref.IntRef,
    inspected: Ref.ObjectRef<Channel?>,
    selectedProgramme: Ref.ObjectRef<Programme?>,
    preview: FrameLayout,
    channelName: TextView,
    programmeTitle: TextView,
    timing: TextView,
    duration: TextView,
    progress: ProgressBar,
    description: TextView,
    next: TextView,
    logo: ImageView,
    activity: NNActivity,
    star: NNIcon,
    index: Int,
    column: Int = 0,
) {
    // Returning here on an empty list avoids calling coerceIn(0, -1), which would throw.
    if (shown.element.isEmpty()) return
    navigationIndex.element = index.coerceIn(0, shown.element.lastIndex)
    val channel = shown.element[navigationIndex.element]
    val programmes = programmesInWindow(local, start, windowDuration, timelineWidth, channel)
    // The cell can be null for an empty row. In that case showGuideDetails falls back to the first
    // programme that has not yet ended.
    navigationColumn.element = column.coerceIn(0, programmes.lastIndex)
    showGuideDetails(
        inspected,
        selectedProgramme,
        local,
        preview,
        channelName,
        programmeTitle,
        timing,
        duration,
        progress,
        description,
        next,
        logo,
        activity,
        star,
        channel,
        programmes[navigationColumn.element],
    )
    rows.select(navigationIndex.element)
}

/**
 * Passes a grid selection straight through to showGuideSelectProgramme, with the column given
 * explicitly.
 */
internal fun selectFromGrid(
    shown: Ref.ObjectRef<List<Channel>>,
    navigationIndex: Ref.IntRef,
    navigationColumn: Ref.IntRef,
    rows: GuideGridView,
    local: MutableMap<String, List<Programme>>,
    start: Long,
    windowDuration: Ref.LongRef,
    timelineWidth: Ref.IntRef,
    inspected: Ref.ObjectRef<Channel?>,
    selectedProgramme: Ref.ObjectRef<Programme?>,
    preview: FrameLayout,
    channelName: TextView,
    programmeTitle: TextView,
    timing: TextView,
    duration: TextView,
    progress: ProgressBar,
    description: TextView,
    next: TextView,
    logo: ImageView,
    activity: NNActivity,
    star: NNIcon,
    index: Int,
    column: Int,
) {
    showGuideSelectProgramme(
        shown,
        navigationIndex,
        navigationColumn,
        rows,
        local,
        start,
        windowDuration,
        timelineWidth,
        inspected,
        selectedProgramme,
        preview,
        channelName,
        programmeTitle,
        timing,
        duration,
        progress,
        description,
        next,
        logo,
        activity,
        star,
        index,
        column,
    )
}

/**
 * Fetches two hours of schedule from start for the visible channels not yet checked. Only one
 * request runs at a time, and the flag blocks overlapping calls until the batch finishes.
 */
internal fun requestVisibleGuide(
    guideRequestRunning: Ref.BooleanRef,
    shown: Ref.ObjectRef<List<Channel>>,
    rows: GuideGridView,
    activity: NNActivity,
    start: Long,
    checkedXml: MutableSet<String>,
    local: MutableMap<String, List<Programme>>,
    navigationIndex: Ref.IntRef,
    inspected: Ref.ObjectRef<Channel?>,
    navigationColumn: Ref.IntRef,
    windowDuration: Ref.LongRef,
    timelineWidth: Ref.IntRef,
    selectedProgramme: Ref.ObjectRef<Programme?>,
    preview: FrameLayout,
    channelName: TextView,
    programmeTitle: TextView,
    timing: TextView,
    duration: TextView,
    progress: ProgressBar,
    description: TextView,
    next: TextView,
    logo: ImageView,
    star: NNIcon,
) {
    if (guideRequestRunning.element) return
    // Takes the on-screen slice of channels. If the first visible position is 10 and the last is
    // 14, the slice holds 5 channels. A last position below the first gives a count of 0 and an
    // empty slice.
    val visibleChannels = shown.element
        .drop(rows.firstVisiblePosition)
        .take((rows.lastVisiblePosition - rows.firstVisiblePosition + 1).coerceAtLeast(0))
    if (visibleChannels.isEmpty()) return
    val account = activity.account
    // Channels already in checkedXml are skipped. Once every visible channel has been checked, no
    // request is made.
    val batch = visibleChannels.filter { it.id !in checkedXml }
    if (batch.isNotEmpty()) {
        guideRequestRunning.element = true
        val end = start + 7_200_000
        activity.job(
            { fetchGuideWindow(activity, batch, account, start, end) },
            { results ->
                onGuideRequestDone(
                    guideRequestRunning,
                    checkedXml,
                    batch,
                    local,
                    rows,
                    shown,
                    navigationIndex,
                    inspected,
                    navigationColumn,
                    start,
                    windowDuration,
                    timelineWidth,
                    selectedProgramme,
                    preview,
                    channelName,
                    programmeTitle,
                    timing,
                    duration,
                    progress,
                    description,
                    next,
                    logo,
                    activity,
                    star,
                    results,
                )
            },
        ) {
            // Skip the failed batch and continue with the remaining visible rows.
            onGuideRequestFailed(guideRequestRunning, checkedXml, batch, shown, rows, activity, start, local, navigationIndex, inspected, navigationColumn, windowDuration, timelineWidth, selectedProgramme, preview, channelName, programmeTitle, timing, duration, progress, description, next, logo, star, it)
        }
    }
}

/**
 * Merges fetched schedules into local, rebinds the nearby rows that received programmes, and
 * refreshes the panel when the focused channel was part of the result.
 */
internal fun updateVisibleGuide(
    local: MutableMap<String, List<Programme>>,
    rows: GuideGridView,
    shown: Ref.ObjectRef<List<Channel>>,
    navigationIndex: Ref.IntRef,
    inspected: Ref.ObjectRef<Channel?>,
    navigationColumn: Ref.IntRef,
    start: Long,
    windowDuration: Ref.LongRef,
    timelineWidth: Ref.IntRef,
    selectedProgramme: Ref.ObjectRef<Programme?>,
    preview: FrameLayout,
    channelName: TextView,
    programmeTitle: TextView,
    timing: TextView,
    duration: TextView,
    progress: ProgressBar,
    description: TextView,
    next: TextView,
    logo: ImageView,
    activity: NNActivity,
    star: NNIcon,
    result: Map<String, List<Programme>>,
) {
    // On a matching channel id, the new list replaces the one already stored.
    local += result
    // The rebind covers two extra rows on each side of the visible range. With positions 10 to 14,
    // rows 8 to 16 are checked, and getOrNull skips indices past the end of the list.
    for (index in (rows.firstVisiblePosition - 2).coerceAtLeast(0)..rows.lastVisiblePosition + 2)
        if (shown.element.getOrNull(index) != null && result[shown.element[index].id].orEmpty().isNotEmpty()) rows.rebindRow(index)
    // The panel is redrawn only while the focused row is still the inspected channel and the
    // result contains that channel, even with an empty list. The focused column is kept, so the
    // redraw shows the same cell.
    if (shown.element.getOrNull(navigationIndex.element)?.id == inspected.element?.id && result[shown.element.getOrNull(navigationIndex.element)?.id ?: ""] != null) {
        val selectedChannel = shown.element.getOrNull(navigationIndex.element)
        showGuideDetails(
            inspected,
            selectedProgramme,
            local,
            preview,
            channelName,
            programmeTitle,
            timing,
            duration,
            progress,
            description,
            next,
            logo,
            activity,
            star,
            selectedChannel ?: return,
            programmesInWindow(local, start, windowDuration, timelineWidth, selectedChannel)
                .getOrNull(navigationColumn.element),
        )
    }
}
