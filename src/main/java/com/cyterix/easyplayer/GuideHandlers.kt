/*
 * These helpers drive the live TV guide screen. Each one receives the screen's shared state as Ref
 * holders, so a change made in one handler is seen by all the others: the selected row and column,
 * the shown channels and whether the drawer is open. Loading happens in two steps:
 * showGuideLoadCatalog fetches the live categories and catalog as a Pair, and
 * showGuideCatalogLoaded unpacks that Pair into showGuideLoaded. showGuideLoaded filters the
 * channels, settles the category, renders the rows and restores the position. Other handlers deal
 * with category long-presses, focus changes, search filtering, opening the drawer and fullscreen
 * play. On leaving, a GuideBookmark is recorded on the activity, and a later load uses a bookmark
 * to restore position.
 */
package com.cyterix.easyplayer

import android.animation.ValueAnimator
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import java.text.SimpleDateFormat
import kotlin.jvm.internal.Ref

// Stores the loaded live data, keeps only channels of allowed categories and
// restores the previous guide position and the channel playing on entry.
internal fun showGuideLoaded(
    activity: NNActivity,
    all: Ref.ObjectRef<List<Channel>>,
    channelsByCategory: Ref.ObjectRef<Map<String, List<Channel>>>,
    categoryRule: CategoryVisibility,
    returnToPlayback: Boolean,
    bookmark: GuideBookmark?,
    showHistory: Boolean,
    shown: Ref.ObjectRef<List<Channel>>,
    cats: ListView,
    rows: GuideGridView,
    activeOnEntry: Channel?,
    choices: Ref.ObjectRef<List<Category>>,
    categoryHeight: Int,
    sideWidth: Int,
    categoryText: Float,
    navigationIndex: Ref.IntRef,
    navigationColumn: Ref.IntRef,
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
    playing: Ref.ObjectRef<Channel?>,
    previewWidth: Int,
    categories: List<Category>,
    channels: List<Channel>
) {
    // The unfiltered categories and catalog are cached on the activity under "live", while only
    // the rule-filtered channels go into all.element.
    activity.categories["live"] = categories
    activity.catalogs["live"] = channels
    // all.element and channelsByCategory always come from the same filtered list, so a channel of
    // a hidden category appears in neither.
    all.element = channels.filter { categoryRule.allows(it.category) }
    channelsByCategory.element = all.element.groupBy { it.category }
    // categoryIds keeps the order of categories and drops the categories that the rule hides.
    val categoryIds = categories.map { it.id }.filter(categoryRule::allows)
    // The category is taken from the playing channel only when returning without a bookmark and
    // not from the history view; a bookmark carries its own category.
    if (returnToPlayback && bookmark == null && activity.liveCategory != "@history") {
        // A chosen channel whose category the rule hides leaves liveCategory unchanged.
        activity.chosenChannel?.takeIf { channel -> categoryRule.allows(channel.category) }?.let { channel ->
            activity.liveCategory = LiveReturnSelection.category(activity.liveCategory, channel.category, activity.favorite(channel, "live"), categoryIds.toSet())
            // When the returned category is empty and show-all is off, the channel's own category
            // is used, but only if it is one of the allowed ids.
            if (activity.liveCategory.isEmpty() && !activity.playbackToggle("show_all_channels", false) && channel.category in categoryIds) activity.liveCategory = channel.category
        }
    }
    // resolve runs on every load, whichever branch ran above, so the final category is always
    // checked against the show-all setting, the allowed ids, the categories present in all.element
    // and the history flag.
    activity.liveCategory = LiveCategoryVisibility.resolve(activity.liveCategory, activity.playbackToggle("show_all_channels", false), categoryIds, all.element.map { it.category }, showHistory)
    // Category rows are built before rendering, and rendering fills shown.element; the position
    // lookup below reads that list, so moving it earlier would search a stale list.
    showGuideCategoryRows(choices, activity, all, cats, showHistory, categoryHeight, sideWidth, categoryText)
    showGuideRender(activity, shown, all, channelsByCategory, navigationIndex, navigationColumn, rows, updateEmpty, inspected, selectedProgramme, channelName, programmeTitle, timing, duration, description, next, progress, logo, star, local, start, windowDuration, timelineWidth, preview, guideRequestRunning, checkedXml)
    if (returnToPlayback) {
        // The bookmarked channel id takes precedence over the chosen channel; if neither matches a
        // shown channel, position is -1 and nothing is selected or focused.
        val position = shown.element.indexOfFirst { it.id == (bookmark?.channel ?: activity.chosenChannel?.id) }
        if (position >= 0) {
            // Without a bookmark, the selection starts at column 0.
            showGuideSelectProgramme(shown, navigationIndex, navigationColumn, rows, local, start, windowDuration, timelineWidth, inspected, selectedProgramme, preview, channelName, programmeTitle, timing, duration, progress, description, next, logo, activity, star, position, bookmark?.column ?: 0)
            // The saved scroll is applied only when a bookmark exists, at the same position that
            // was just selected.
            bookmark?.let { rows.restore(position, it.scroll) }
            // Focus goes to the category list if the drawer was open when the bookmark was saved,
            // and otherwise to the grid.
            activity.initialFocus(if (bookmark?.categoriesOpen == true) cats else rows)
        }
        // This runs even when the channel was not found: the resolved category is located in
        // choices and placed at its saved pixel offset from the top, and it is skipped if that
        // category is absent.
        bookmark?.let { saved ->
            choices.element.indexOfFirst { it.id == activity.liveCategory }.takeIf { it >= 0 }?.let { cats.setSelectionFromTop(it, saved.categoryTop) }
        }
    }
    // The entry channel is looked up again in the filtered list so the freshly loaded object is
    // used; if it was filtered out, the original object is played.
    activeOnEntry?.let { channel -> showGuidePlay(activity, playing, preview, previewWidth, inspected, selectedProgramme, local, channelName, programmeTitle, timing, duration, progress, description, next, logo, star, all.element.firstOrNull { found -> found.id == channel.id } ?: channel, inspect = false) }
}

/**
 * Long-press on a category row. A position past the end of choices gives a null category, and the
 * menu still opens. When the menu finishes, the bookmark is cleared before showGuide(true), so the
 * rebuilt guide does not restore the old position. Returning true consumes the long click.
 */
internal fun showGuideCategoryLongClicked(
    activity: NNActivity,
    choices: Ref.ObjectRef<List<Category>>,
    view: AdapterView<*>,
    item: View?,
    position: Int,
    id: Long
): Boolean {
    val category = choices.element.getOrNull(position)
    activity.categoryMenu(
        "live",
        category
    ) {
        activity.guideBookmark = null
        activity.showGuide(true)
    }
    return true
}

/**
 * Long-press that opens category management. Like the row menu, its completion clears the bookmark
 * and rebuilds the guide, and it consumes the click.
 */
internal fun showGuideSearchLongClicked(activity: NNActivity, view: View): Boolean {
    activity.manageCategories("live") {
        activity.guideBookmark = null
        activity.showGuide(true)
    }
    return true
}

/**
 * Rebuilds the category rows for the search text. choices is replaced, so later row positions
 * index into the filtered list.
 */
internal fun showGuideSearchChanged(
    choices: Ref.ObjectRef<List<Category>>,
    activity: NNActivity,
    all: Ref.ObjectRef<List<Channel>>,
    cats: ListView,
    showHistory: Boolean,
    categoryHeight: Int,
    sideWidth: Int,
    categoryText: Float,
    filter: String
) {
    showGuideCategoryRows(choices, activity, all, cats, showHistory, categoryHeight, sideWidth, categoryText, filter)
}

/**
 * Focus listener for the category list. It records drawer focus on the activity; on gaining focus
 * while the drawer is open, it applies the currently selected row. That row can be -1 when nothing
 * is selected.
 */
internal fun showGuideCategoriesFocusChanged(
    activity: NNActivity,
    categoriesOpen: Ref.BooleanRef,
    cats: ListView,
    choices: Ref.ObjectRef<List<Category>>,
    categoryWork: SettledNavigation,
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
    view: View?,
    focus: Boolean
) {
    activity.drawerHasFocus = focus
    if (focus && categoriesOpen.element) showGuideFocusCategory(choices, activity, cats, categoryWork, shown, all, channelsByCategory, navigationIndex, navigationColumn, rows, updateEmpty, inspected, selectedProgramme, channelName, programmeTitle, timing, duration, description, next, progress, logo, star, local, start, windowDuration, timelineWidth, preview, guideRequestRunning, checkedXml, cats.selectedItemPosition)
}

/**
 * Focus on the search box marks it activated and records drawer focus.
 */
internal fun showGuideSearchFocusChanged(activity: NNActivity, searchBox: FrameLayout, view: View?, hasFocus: Boolean) {
    activity.drawerHasFocus = hasFocus
    searchBox.isActivated = hasFocus
}

/**
 * Opens the category drawer by forwarding all the layout and timeline state to
 * showGuideSetCategories, with the final flag true.
 */
internal fun showGuideOpenCategories(
    categoryWork: SettledNavigation,
    categoriesOpen: Ref.BooleanRef,
    cats: ListView,
    categoryAnimator: Ref.ObjectRef<ValueAnimator?>,
    activity: NNActivity,
    panel: FrameLayout,
    drawerTravel: Int,
    panelOffset: Ref.FloatRef,
    timelineWidth: Ref.IntRef,
    windowDuration: Ref.LongRef,
    baseTimelineWidth: Int,
    choices: Ref.ObjectRef<List<Category>>,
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
    original: Map<View, Triple<Int, Int, Int>>,
    timelineX: Int,
    start: Long,
    rightEdge: Int,
    nowLine: View,
    nowDot: View,
    nowLabel: TextView,
    fmt: SimpleDateFormat,
    date: TextView,
    shown: Ref.ObjectRef<List<Channel>>,
    navigationIndex: Ref.IntRef,
    navigationColumn: Ref.IntRef,
    grid: GuideGridAdapter,
    local: MutableMap<String, List<Programme>>
) {
    showGuideSetCategories(categoryWork, categoriesOpen, cats, categoryAnimator, activity, panel, drawerTravel, panelOffset, timelineWidth, windowDuration, baseTimelineWidth, choices, rows, loading, channelName, programmeTitle, progress, description, next, rule, moving, ticks, programmeX, original, timelineX, start, rightEdge, nowLine, nowDot, nowLabel, fmt, date, shown, navigationIndex, navigationColumn, grid, local, true)
}

/**
 * Plays the current channel fullscreen; does nothing when no channel is playing.
 */
internal fun showGuidePreviewClicked(playing: Ref.ObjectRef<Channel?>, activity: NNActivity, view: View?) {
    playing.element?.let { value -> activity.showFullscreen(value, "live") }
}

/**
 * Gaining focus hands control into the grid through enterGrid, which is held in a Ref so it can be
 * assigned after this listener exists.
 */
internal fun showGuidePreviewFocusChanged(enterGrid: Ref.ObjectRef<() -> Unit>, view: View?, hasFocus: Boolean) {
    if (hasFocus) enterGrid.element()
}

/**
 * Shows the empty-category message only when shown.element has no channels.
 */
internal fun showGuideUpdateEmpty(loading: TextView, shown: Ref.ObjectRef<List<Channel>>) {
    loading.visibility = if (shown.element.isEmpty()) View.VISIBLE else View.GONE
    loading.text = "No channels in this category"
}

/**
 * Runs on leaving the guide. It cancels any pending press first, then snapshots the category,
 * channel, column, scroll, drawer state, window start and category list position.
 */
internal fun showGuideSaveBookmark(
    cancelGuidePress: Ref.ObjectRef<() -> Unit>,
    activity: NNActivity,
    shown: Ref.ObjectRef<List<Channel>>,
    navigationIndex: Ref.IntRef,
    navigationColumn: Ref.IntRef,
    rows: GuideGridView,
    categoriesOpen: Ref.BooleanRef,
    start: Long,
    cats: ListView,
    categoryAnimator: Ref.ObjectRef<ValueAnimator?>
) {
    cancelGuidePress.element()
    // An out-of-range row gives a null channel id instead of throwing.
    val selectedChannel = shown.element.getOrNull(navigationIndex.element)
    // getChildAt counts only visible children, hence the subtraction: selected 12 with first
    // visible 9 gives child 3. An off-screen or missing selection yields null, and the saved top
    // becomes 0.
    val categoryView = cats.getChildAt(cats.selectedItemPosition - cats.firstVisiblePosition)
    activity.guideBookmark = GuideBookmark(
        activity.key(),
        activity.liveCategory,
        selectedChannel?.id,
        navigationColumn.element,
        rows.scrollPosition,
        categoriesOpen.element,
        start,
        cats.selectedItemPosition,
        categoryView?.top ?: 0
    )
    // Listeners are removed before cancel, so cancelling the animator cannot fire its end
    // callbacks against a screen being left.
    categoryAnimator.element?.removeAllListeners()
    categoryAnimator.element?.cancel()
    categoryAnimator.element = null
}

/**
 * Reads the live categories and catalog together so that one result carries both.
 */
internal fun showGuideLoadCatalog(activity: NNActivity): Pair<List<Category>, List<Channel>> {
    return Pair(activity.dataCategories("live"), activity.dataCatalog("live"))
}

internal fun showGuideCatalogLoaded(
    activity: NNActivity,
    all: Ref.ObjectRef<List<Channel>>,
    channelsByCategory: Ref.ObjectRef<Map<String, List<Channel>>>,
    categoryRule: CategoryVisibility,
    returnToPlayback: Boolean,
    bookmark: GuideBookmark?,
    showHistory: Boolean,
    shown: Ref.ObjectRef<List<Channel>>,
    cats: ListView,
    rows: GuideGridView,
    activeOnEntry: Channel?,
    choices: Ref.ObjectRef<List<Category>>,
    categoryHeight: Int,
    sideWidth: Int,
    categoryText: Float,
    navigationIndex: Ref.IntRef,
    navigationColumn: Ref.IntRef,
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
    playing: Ref.ObjectRef<Channel?>,
    previewWidth: Int,
    loaded: Pair<List<Category>, List<Channel>>
) {
    // Unpacks the loader's Pair into categories and channels, in the order showGuideLoadCatalog
    // builds it.
    val (categories, channels) = loaded
    showGuideLoaded(activity, all, channelsByCategory, categoryRule, returnToPlayback, bookmark, showHistory, shown, cats, rows, activeOnEntry, choices, categoryHeight, sideWidth, categoryText, navigationIndex, navigationColumn, updateEmpty, inspected, selectedProgramme, channelName, programmeTitle, timing, duration, description, next, progress, logo, star, local, start, windowDuration, timelineWidth, preview, guideRequestRunning, checkedXml, playing, previewWidth, categories, channels)
}

/**
 * Replaces the loading text with the given message.
 */
internal fun showGuideLoadFailed(loading: TextView, message: String) {
    loading.text = message
}
