/*
 * Builds the live TV guide screen: a category list with per-category channel counts, a channel
 * grid, and programme data fetched in batches. The functions share state through Kotlin Ref
 * holders and mutable collections passed as parameters, so every caller reads and writes the same
 * selection, window and cache. showGuideRender picks the channels for the current category, resets
 * navigation and starts guide loading. onGuideRequestDone and onGuideRequestFailed close one batch
 * request and call requestVisibleGuide again, which keeps the loading chain going.
 */
package com.cyterix.easyplayer

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * In demo mode the guide comes from activity.dataGuide for each channel and ignores begin and end.
 * Otherwise a non-null account is required, and requireNotNull throws IllegalArgumentException if
 * it is missing.
 */
internal fun fetchGuideWindow(
    activity: NNActivity,
    batch: List<Channel>,
    account: Account?,
    begin: Long,
    end: Long
): Map<String, List<Programme>> {
    // The hour count from ContentUpdateSchedule.hours is turned into milliseconds. For example, 6
    // hours gives 21,600,000 ms.
    activity.net.guideCacheMillis = ContentUpdateSchedule.hours(activity.prefs.getInt("content_update_hours", 6)) * 3_600_000L
    return if (activity.demo) {
        batch.associate { it.id to activity.dataGuide(it) }
    } else {
        activity.net.guideWindow(requireNotNull(account), batch, begin, end)
    }
}

/**
 * Finishes one batch request that succeeded. It merges the new data first and then asks for the
 * next visible batch.
 */
internal fun onGuideRequestDone(
    guideRequestRunning: Ref.BooleanRef,
    checkedXml: MutableSet<String>,
    batch: List<Channel>,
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
    result: Map<String, List<Programme>>
) {
    // The running flag is cleared before requestVisibleGuide below, so that call is not blocked by
    // the request that just finished.
    guideRequestRunning.element = false
    // Every channel in the batch is recorded as checked, even channels that came back with no
    // programmes.
    checkedXml.addAll(batch.map { it.id })
    // Channels with empty programme lists are dropped, so they never reach
    // updateVisibleGuide.
    val filtered = result.filterValues { it.isNotEmpty() }
    updateVisibleGuide(local, rows, shown, navigationIndex, inspected, navigationColumn, start, windowDuration, timelineWidth, selectedProgramme, preview, channelName, programmeTitle, timing, duration, progress, description, next, logo, activity, star, filtered)
    requestVisibleGuide(guideRequestRunning, shown, rows, activity, start, checkedXml, local, navigationIndex, inspected, navigationColumn, windowDuration, timelineWidth, selectedProgramme, preview, channelName, programmeTitle, timing, duration, progress, description, next, logo, star)
}

/**
 * The failure path does the same bookkeeping as the success path but merges nothing. Channels in
 * the failed batch are still marked as checked.
 */
internal fun onGuideRequestFailed(
    guideRequestRunning: Ref.BooleanRef,
    checkedXml: MutableSet<String>,
    batch: List<Channel>,
    shown: Ref.ObjectRef<List<Channel>>,
    rows: GuideGridView,
    activity: NNActivity,
    start: Long,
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
    error: String
) {
    guideRequestRunning.element = false
    checkedXml.addAll(batch.map { it.id })
    requestVisibleGuide(guideRequestRunning, shown, rows, activity, start, checkedXml, local, navigationIndex, inspected, navigationColumn, windowDuration, timelineWidth, selectedProgramme, preview, channelName, programmeTitle, timing, duration, progress, description, next, logo, star)
}

/**
 * Fills the category ListView. Only categories whose name contains filter are kept, ignoring case.
 * The default empty filter matches every category.
 */
internal fun showGuideCategoryRows(
    choices: Ref.ObjectRef<List<Category>>,
    activity: NNActivity,
    all: Ref.ObjectRef<List<Channel>>,
    cats: ListView,
    showHistory: Boolean,
    categoryHeight: Int,
    sideWidth: Int,
    categoryText: Float,
    filter: String = ""
) {
    choices.element = activity.liveCategoryChoices().filter { it.name.contains(filter, ignoreCase = true) }
    val favorites = activity.saved(false).filter { it.optString("type") == "live" }.map { it.optString("id") }.toSet()
    // Counts channels per category id, then adds the special keys. For example, with channels in
    // News, News and Sports and one favourite, the counts are News 2, Sports 1, "" 3 and
    // @favorites 1. @history is only counted when showHistory is set.
    val counts = all.element.groupingBy { it.category }.eachCount().toMutableMap().apply {
        this[""] = all.element.size
        this["@favorites"] = all.element.count { it.id in favorites }
        if (showHistory) this["@history"] = activity.liveHistoryChannels(all.element).size
    }
    cats.adapter = object : BaseAdapter() {
        override fun getCount() = choices.element.size; override fun getItem(position: Int) = choices.element[position]; override fun getItemId(position: Int) = position.toLong()
        // There are three view types, so a recycled row always has the same child layout. Shortcut
        // rows carry an extra icon child.
        override fun getViewTypeCount() = 3
        override fun getItemViewType(position: Int) = when (choices.element[position].id) { "@favorites" -> 1; "@history" -> 2; else -> 0 }
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val category = choices.element[position]
            // The row tree is only built when no recycled FrameLayout is passed in. After that,
            // only its text and background are updated.
            val row = (convertView as? FrameLayout) ?: FrameLayout(activity).also { row ->
                row.layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, categoryHeight)
                val outer = row.place(FrameLayout(activity).apply {
                    background = if (category.id in listOf("@favorites", "@history") && category.id != activity.liveCategory) ColorDrawable(Color.TRANSPARENT) else guideDarkRow(activity.accent, category.id == activity.liveCategory)
                }, 0, 0, sideWidth - 20, categoryHeight)
                val shortcut = category.id in listOf("@favorites", "@history")
                if (shortcut) outer.place(NNIcon(activity, if (category.id == "@favorites") "star" else "history"), 10, 12, 24, 24)
                // Shortcut titles start at x 44 to leave room for the icon at x 10. They are also
                // 34 px narrower so the title stays clear of the count badge.
                val title = activity.title(outer, category.name, if (shortcut) 44 else 10, 0, sideWidth - (if (shortcut) 120 else 86), categoryHeight, categoryText)
                title.maxLines = 2; title.ellipsize = TextUtils.TruncateAt.END
                val badge = activity.title(outer, (counts[category.id] ?: 0).toString(), sideWidth - 78, (categoryHeight - 25) / 2, 50, 25, 16f, false, MaterialSurfaces.onSurfaceVariant)
                badge.apply {
                    gravity = Gravity.CENTER; background = panel(Color.argb(150, 56, 64, 70), 0, 12f, 0)
                }
            }
            val outer = row.getChildAt(0) as FrameLayout
            val shortcut = category.id in listOf("@favorites", "@history")
            val selected = category.id == activity.liveCategory
            // outer.tag caches the selected state last applied to the row. The background is only
            // rebuilt when that state changes. A new row has a null tag, so its first bind always
            // sets the background.
            if (outer.tag != selected) { outer.background = if (shortcut && !selected) ColorDrawable(Color.TRANSPARENT) else guideDarkRow(activity.accent, selected); outer.tag = selected }
            // Shortcut rows hold an icon before the title, shifting the text children by one.
            (outer.getChildAt(if (shortcut) 1 else 0) as TextView).text = category.name
            (outer.getChildAt(if (shortcut) 2 else 1) as TextView).text = (counts[category.id] ?: 0).toString()
            return row
        }
    }
    // The current category is highlighted only if the filter still contains it. Otherwise
    // indexOfFirst returns -1 and the selection is left unchanged.
    choices.element.indexOfFirst { it.id == activity.liveCategory }.takeIf { it >= 0 }?.let(cats::setSelection)
}

/**
 * Rebuilds the channel list for activity.liveCategory and restarts navigation and guide loading.
 */
internal fun showGuideRender(
    activity: NNActivity,
    shown: Ref.ObjectRef<List<Channel>>,
    all: Ref.ObjectRef<List<Channel>>,
    channelsByCategory: Ref.ObjectRef<Map<String, List<Channel>>>,
    navigationIndex: Ref.IntRef,
    navigationColumn: Ref.IntRef,
    rows: GuideGridView,
    updateEmpty: Ref.ObjectRef<() -> Unit>,
    inspected: Ref.ObjectRef<Channel?>,
    selectedProgramme: Ref.ObjectRef<Programme?>,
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
    windowDuration: Ref.LongRef,
    timelineWidth: Ref.IntRef,
    preview: FrameLayout,
    guideRequestRunning: Ref.BooleanRef,
    checkedXml: MutableSet<String>,
    preferredIndex: Int = 0
) {
    val favorites = activity.saved(false).filter { it.optString("type") == "live" }.map { it.optString("id") }.toSet()
    // "@favorites", "@history" and the empty id each have their own source. Any other id is looked
    // up by category, and an unknown id gives an empty list. orderLiveChannels sorts whichever
    // list is chosen.
    shown.element = when (activity.liveCategory) {
        "@favorites" -> activity.orderedFavorites(all.element)
        "@history" -> activity.liveHistoryChannels(all.element)
        "" -> all.element
        else -> channelsByCategory.element[activity.liveCategory].orEmpty()
    }.let { activity.orderLiveChannels(it) }
    // preferredIndex is clamped to the list. coerceAtLeast(0) is needed because lastIndex is -1
    // for an empty list. For example, 7 with 5 channels becomes 4, and any value with no channels
    // becomes 0.
    navigationIndex.element = preferredIndex.coerceIn(0, shown.element.lastIndex.coerceAtLeast(0)); navigationColumn.element = 0; rows.resetSelection(); updateEmpty.element()
    // A programme is only selected when a channel exists at that index.
    if (shown.element.isNotEmpty()) showGuideSelectProgramme(shown, navigationIndex, navigationColumn, rows, local, start, windowDuration, timelineWidth, inspected, selectedProgramme, preview, channelName, programmeTitle, timing, duration, progress, description, next, logo, activity, star, navigationIndex.element)
    // Guide loading is started even for an empty list, so the request chain stays in step with
    // shown.
    requestVisibleGuide(guideRequestRunning, shown, rows, activity, start, checkedXml, local, navigationIndex, inspected, navigationColumn, windowDuration, timelineWidth, selectedProgramme, preview, channelName, programmeTitle, timing, duration, progress, description, next, logo, star)
    // With no channels, the detail panel is cleared by hand and the star icon is hidden, because
    // showGuideSelectProgramme was skipped.
    if (shown.element.isEmpty()) {
        inspected.element = null
        selectedProgramme.element = null
        channelName.text = "No channels"
        programmeTitle.text = ""
        timing.text = ""
        duration.text = ""
        description.text = "Choose another category."
        next.text = ""
        progress.progress = 0
        logo.tag = null
        logo.setImageDrawable(null)
        star.visibility = View.INVISIBLE
    }
}
