/*
 * The Live TV screen: the live categories with their channel counts on the left, the channel rows
 * of the chosen category in the middle, and the preview above the inspected channel's programme
 * details on the right. Its state lives in Ref cells shared with the list listeners
 * (CategorySelectionListener, ChannelSelectionListener, ShowLiveOptions, DetailTick), so what one
 * step writes the others read. OK on a row starts the preview; OK on the playing row or on the
 * preview opens full screen, and Back from there returns here to the same category and row. Hold
 * OK or Menu on a row opens the channel options, and on a category the category menu.
 */
package com.cyterix.easyplayer

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import kotlin.jvm.internal.Ref

private fun <T> cell(value: T) = Ref.ObjectRef<T>().apply { element = value }

fun NNActivity.showLive(returnToPlayback: Boolean = false) {
    val activity = this
    scene("live", { showHome() }) { showLive(returnToPlayback) }
    // Results and ticks of this screen are checked against this token.
    val token = revision
    val activeOnEntry: Channel? = if (returnToPlayback) chosenChannel ?: resumeLivePreview else null

    // Layout in design pixels: categories, channels, then preview and details.
    val top = 84
    val catsWidth = 296
    val channelsX = 24 + catsWidth + 16
    val channelsWidth = 420
    val rightX = channelsX + channelsWidth + 16
    val rightWidth = ui.dw - rightX - 24
    val previewHeight = rightWidth * 9 / 16
    title(stage, "Live TV", 24, 20, catsWidth, 48, 32f, true)
    val cats = list(stage, 24, top, catsWidth, ui.dh - top - 24)
    val channelHeading = title(stage, "Loading channels…", channelsX, top, channelsWidth - 140, 36, 22f, true).apply { maxLines = 1 }
    val channelCount = title(stage, "", channelsX + channelsWidth - 140, top, 140, 36, 16f, false, MaterialSurfaces.onSurfaceVariant)
        .apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
    // Rows keep focus out of their children (the catch-up icon), as the guide's rows do.
    val channels = list(stage, channelsX, top + 44, channelsWidth, ui.dh - top - 68).apply { descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS }
    val preview = place(stage, FrameLayout(this).apply {
        isFocusable = true; isClickable = true; contentDescription = "Preview"
        background = focusBackground(accent, false, 12f)
    }, rightX, top, rightWidth, previewHeight)
    // Right from the categories and Left from the preview go to the channel list, as the guide's
    // drawer goes to its grid.
    cats.nextFocusRightId = channels.id
    preview.nextFocusLeftId = channels.id
    title(preview, "OK on a channel starts the preview", 12, 0, rightWidth - 24, previewHeight, 18f, false, MaterialSurfaces.onSurfaceVariant)
        .gravity = Gravity.CENTER
    val detailsHeight = ui.dh - top - previewHeight - 16 - 24
    val details = place(stage, LiveProgrammeDetails(this, rightWidth, detailsHeight), rightX, top + previewHeight + 16, rightWidth, detailsHeight)
    val name = details.name
    val favoriteButton = place(details, NNIcon(this, "star", accent), rightWidth - 34, 0, 28, 28).apply {
        visibility = View.INVISIBLE; contentDescription = "Favorite"
    }

    // Shared cells.
    val choices = cell<List<Category>>(emptyList())
    val all = cell<List<Channel>>(emptyList())
    val channelsByCategory = cell<Map<String, List<Channel>>>(emptyMap())
    val visible = cell<List<Channel>>(emptyList())
    val picked = Ref.IntRef()
    val inspected = cell<Channel?>(null)
    val displayedGuide = cell<List<Programme>>(emptyList())
    val detailsMessage = cell("Select a channel")
    val guideRequest = Ref.ObjectRef<Runnable>()
    val refreshCategories = cell<() -> Unit> {}
    val restoringChannel = Ref.BooleanRef()
    val categoryWork = SettledNavigation(channels)
    details.bind(null, emptyList(), detailsMessage.element)

    refreshCategories.element = {
        choices.element = liveCategoryChoices()
        val favorites = saved(false).filter { it.optString("type") == "live" }.map { it.optString("id") }.toSet()
        val counts = all.element.groupingBy { it.category }.eachCount().toMutableMap().apply {
            this[""] = all.element.size
            this["@favorites"] = all.element.count { it.id in favorites }
            this["@history"] = liveHistoryChannels(all.element).size
        }
        cats.adapter = liveCategoryAdapter(choices.element, counts) { liveCategory }
        choices.element.indexOfFirst { it.id == liveCategory }.takeIf { it >= 0 }?.let(cats::setSelection)
    }
    cats.onItemSelectedListener = CategorySelectionListener(cats, cats.categoryCentering(), choices, this, categoryWork, all,
        channelsByCategory, visible, picked, channelHeading, channelCount, channels, channelsWidth, inspected)
    val categoryHold = { position: Int -> categoryMenu("live", choices.element.getOrNull(position)) { showLive() } }
    wrapList(cats, categoryHold)
    cats.setOnItemLongClickListener { _, _, position, _ -> categoryHold(position); true }

    channels.onItemSelectedListener = ChannelSelectionListener(restoringChannel, channels, visible, inspected, token, picked, this,
        name, displayedGuide, detailsMessage, details, guideRequest, favoriteButton)
    // Focus entering the list keeps its selected row, so that row is inspected here.
    channels.setOnFocusChangeListener { _, hasFocus ->
        val channel = visible.element.getOrNull(channels.selectedItemPosition)
        if (hasFocus && channel != null && channel.id != inspected.element?.id)
            showLiveInspect(token, inspected, picked, visible, channels, this, name, displayedGuide, detailsMessage, details, guideRequest, favoriteButton, channel)
    }
    val options = ShowLiveOptions(visible, this, refreshCategories, channels, inspected, name, detailsMessage, details, cats, all,
        channelsByCategory, picked, channelHeading, choices, channelCount, channelsWidth, token, displayedGuide, guideRequest, favoriteButton)
    wrapList(channels, options)
    channels.setOnItemLongClickListener { _, _, position, _ -> options(position); true }

    fun watch(channel: Channel) = showFullscreen(channel, "live", returnTo = { showLive(true) })
    // Starts the channel in the preview; a second OK on the channel already playing there goes full screen.
    fun play(channel: Channel, inspect: Boolean) {
        if (inspect && chosenChannel?.id == channel.id && hasLivePlayer(channel)) return watch(channel)
        preview.removeAllViews()
        chosenChannel = channel
        if (demo) title(preview, "Preview mode - no stream", 12, 0, rightWidth - 24, previewHeight, 18f).gravity = Gravity.CENTER
        else playLiveOn(liveVideoSurface(preview), channel, inspect = inspect, resumeLivePreview = true)
        title(preview, "LIVE", rightWidth - 66, 10, 54, 26, 16f, true).apply { gravity = Gravity.CENTER }.background = panel(accent, 0, 7f)
        // The hint under the details now points at the preview.
        details.bind(inspected.element, displayedGuide.element, detailsMessage.element)
    }
    channels.setOnItemClickListener { _, _, position, _ -> visible.element.getOrNull(position)?.let { play(it, true) } }
    preview.setOnClickListener { chosenChannel?.let(::watch) }

    job({
        // The XMLTV guide loads before the rows are built, so their warm-up finds what is on now.
        account?.let { net.guideWindow(it, emptyList(), 0L, 0L) }
        dataCategories("live") to dataCatalog("live")
    }, { (loadedCategories, items) ->
        categories["live"] = loadedCategories
        catalogs["live"] = items
        val rule = categoryVisibility("live")
        all.element = items.filter { rule.allows(it.category) }
        channelsByCategory.element = all.element.groupBy { it.category }
        val ids = loadedCategories.map { it.id }.filter(rule::allows)
        // Back from full screen returns to the category of what was playing, when still offered.
        if (liveCategory != "@history") activeOnEntry?.takeIf { rule.allows(it.category) }?.let { channel ->
            liveCategory = LiveReturnSelection.category(liveCategory, channel.category, favorite(channel, "live"), ids.toSet())
        }
        liveCategory = LiveCategoryVisibility.resolve(liveCategory, playbackToggle("show_all_channels", false), ids, all.element.map { it.category }, showLiveHistory())
        refreshCategories.element()
        val at = choices.element.indexOfFirst { it.id == liveCategory }
        if (at >= 0) {
            showLiveChooseCategory(choices, this, cats, categoryWork, all, channelsByCategory, visible, picked, channelHeading, channelCount, channels, channelsWidth, inspected, at)
            categoryWork.flush()
        }
        restoringChannel.element = true
        channels.setSelection(picked.element)
        restoringChannel.element = false
        visible.element.getOrNull(picked.element)?.let {
            showLiveInspect(token, inspected, picked, visible, channels, this, name, displayedGuide, detailsMessage, details, guideRequest, favoriteButton, it)
        }
        activeOnEntry?.let { channel -> play(all.element.firstOrNull { it.id == channel.id } ?: channel, false) }
        initialFocus(if (visible.element.isEmpty()) cats else channels)
    }) { failure ->
        channelHeading.text = "Channels could not be loaded"
        detailsMessage.element = failure
        details.bind(null, emptyList(), failure)
        initialFocus(cats)
    }
    handler.postDelayed(DetailTick(activity, token, details, inspected, displayedGuide, detailsMessage), 30_000L)
}

/** Shows the channels of the chosen category as rows; the channel list follows once navigation settles. */
internal fun showLiveChooseCategory(
    choices: Ref.ObjectRef<List<Category>>, activity: NNActivity, cats: ListView, categoryWork: SettledNavigation,
    all: Ref.ObjectRef<List<Channel>>, channelsByCategory: Ref.ObjectRef<Map<String, List<Channel>>>,
    visible: Ref.ObjectRef<List<Channel>>, picked: Ref.IntRef, channelHeading: TextView, channelCount: TextView,
    channels: ListView, channelsWidth: Int, inspected: Ref.ObjectRef<Channel?>, position: Int,
) {
    val category = choices.element.getOrNull(position) ?: return
    activity.liveCategory = category.id
    (cats.adapter as? BaseAdapter)?.notifyDataSetChanged()
    categoryWork.submit {
        if (activity.liveCategory != category.id) return@submit
        renderLiveChannels(activity, all, channelsByCategory, visible, picked, channelHeading, channelCount, channels, channelsWidth, inspected, category)
    }
}

/** Fills the channel list for category, keeping the playing (or else the inspected) channel selected. */
private fun renderLiveChannels(
    activity: NNActivity, all: Ref.ObjectRef<List<Channel>>, channelsByCategory: Ref.ObjectRef<Map<String, List<Channel>>>,
    visible: Ref.ObjectRef<List<Channel>>, picked: Ref.IntRef, channelHeading: TextView, channelCount: TextView,
    channels: ListView, channelsWidth: Int, inspected: Ref.ObjectRef<Channel?>, category: Category,
) {
    visible.element = activity.orderLiveChannels(when (category.id) {
        "@favorites" -> activity.orderedFavorites(all.element)
        "@history" -> activity.liveHistoryChannels(all.element)
        "" -> all.element
        else -> channelsByCategory.element[category.id].orEmpty()
    }, category.id)
    channelHeading.text = category.name
    channelCount.text = when (visible.element.size) { 0 -> "No channels"; 1 -> "1 channel"; else -> "${visible.element.size} channels" }
    picked.element = LiveReturnSelection.row(visible.element.map { it.id }, (activity.chosenChannel ?: inspected.element)?.id).coerceAtLeast(0)
    channels.adapter = ChannelAdapter(activity, visible.element, { picked.element }, channelsWidth)
    channels.setSelection(picked.element)
}

/** Shows channel in the details pane and loads its programmes unless the screen or the channel changed meanwhile. */
internal fun showLiveInspect(
    token: Int, inspected: Ref.ObjectRef<Channel?>, picked: Ref.IntRef, visible: Ref.ObjectRef<List<Channel>>,
    channels: ListView, activity: NNActivity, name: TextView, displayedGuide: Ref.ObjectRef<List<Programme>>,
    detailsMessage: Ref.ObjectRef<String>, details: LiveProgrammeDetails, guideRequest: Ref.ObjectRef<Runnable>,
    favoriteButton: NNIcon, channel: Channel,
) {
    inspected.element = channel
    picked.element = visible.element.indexOfFirst { it.id == channel.id }.coerceAtLeast(0)
    (channels.adapter as? BaseAdapter)?.notifyDataSetChanged()
    name.text = channel.name
    favoriteButton.visibility = if (activity.favorite(channel, "live")) View.VISIBLE else View.INVISIBLE
    val cached = activity.guides[channel.id]
    displayedGuide.element = cached?.second.orEmpty()
    detailsMessage.element = if (cached == null) "Loading programme information…" else "No programme information"
    details.bind(channel, displayedGuide.element, detailsMessage.element)
    // Only the channel the selection settles on is asked for.
    guideRequest.element?.let(activity.handler::removeCallbacks)
    val request = Runnable {
        val requestedAt = System.currentTimeMillis()
        fun current() = activity.revision == token && inspected.element?.id == channel.id
        activity.job({ activity.dataGuide(channel) }, { programmes ->
            if (!current()) return@job
            if ((activity.guides[channel.id]?.first ?: 0L) <= requestedAt) activity.guides[channel.id] = requestedAt to programmes
            displayedGuide.element = programmes
            detailsMessage.element = "No programme information"
            details.bind(channel, programmes, detailsMessage.element)
            refreshLiveProgrammes(activity, channels)
        }) {
            if (!current()) return@job
            detailsMessage.element = "Programme information unavailable"
            details.bind(channel, displayedGuide.element, detailsMessage.element)
        }
    }
    guideRequest.element = request
    activity.handler.postDelayed(request, 250L)
}

/** Channel options for row focusIndex; afterwards the categories, rows and details show the change. */
internal fun showLiveOptions(
    visible: Ref.ObjectRef<List<Channel>>, activity: NNActivity, refreshCategories: Ref.ObjectRef<() -> Unit>, channels: ListView,
    inspected: Ref.ObjectRef<Channel?>, name: TextView, detailsMessage: Ref.ObjectRef<String>, details: LiveProgrammeDetails,
    cats: ListView, all: Ref.ObjectRef<List<Channel>>, channelsByCategory: Ref.ObjectRef<Map<String, List<Channel>>>,
    picked: Ref.IntRef, channelHeading: TextView, choices: Ref.ObjectRef<List<Category>>, channelCount: TextView,
    channelsWidth: Int, token: Int, displayedGuide: Ref.ObjectRef<List<Programme>>, guideRequest: Ref.ObjectRef<Runnable>,
    favoriteButton: NNIcon, focusIndex: Int,
) {
    val channel = visible.element.getOrNull(focusIndex) ?: return
    activity.showChannelOptions(channel) {
        if (activity.revision != token) return@showChannelOptions
        refreshCategories.element()
        val category = choices.element.firstOrNull { it.id == activity.liveCategory } ?: return@showChannelOptions
        renderLiveChannels(activity, all, channelsByCategory, visible, picked, channelHeading, channelCount, channels, channelsWidth, inspected, category)
        val at = focusIndex.coerceAtMost(visible.element.lastIndex)
        if (at < 0) {
            inspected.element = null
            favoriteButton.visibility = View.INVISIBLE
            details.bind(null, emptyList(), "No channels in this category")
            cats.requestFocus()
            return@showChannelOptions
        }
        channels.setSelection(at)
        channels.requestFocus()
        showLiveInspect(token, inspected, picked, visible, channels, activity, name, displayedGuide, detailsMessage, details, guideRequest, favoriteButton, visible.element[at])
    }
}

/** Writes the current programme into the channel rows on screen, after the guides were filled in. */
internal fun refreshLiveProgrammes(activity: NNActivity, list: ListView) {
    for (i in 0 until list.childCount) (list.getChildAt(i) as? LiveChannelRow)?.let { row ->
        row.channel?.let { row.programme.text = activity.browserProgramme(it)?.title ?: "Programme information unavailable" }
    }
}
