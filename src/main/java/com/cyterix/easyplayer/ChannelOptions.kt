/*
 * Builds the live category picker and the list of channels in the live history, and shows the
 * options menu for one live channel. The pseudo-categories "All Channels", Favorites and History
 * come first, followed by the visible live categories in their stored order. The menu labels
 * depend on whether the History view is open, whether catch-up is available and whether recording
 * is allowed. Each choice is dispatched by its label text. History removal is guarded by the
 * revision and key captured when the menu opened.
 */
package com.cyterix.easyplayer

import org.json.JSONArray

fun NNActivity.showLiveHistory() = playbackToggle("show_live_history", true)
/**
 * "All Channels" uses an empty id, and the history and favorites entries use ids starting with
 * "@", so they cannot be confused with real category ids.
 */
fun NNActivity.liveCategoryChoices(): List<Category> {
    val list = mutableListOf<Category>()
    if (playbackToggle("show_all_channels", false)) list.add(Category("", "All Channels"))
    list.add(Category("@favorites", "Favorites"))
    if (showLiveHistory()) list.add(Category("@history", "History"))
    val visibility = categoryVisibility("live")
    list += orderedLiveCategories((categories["live"] ?: emptyList()).filter { visibility.allows(it.id) })
    return list
}
/**
 * Only entries of type "live" count, and distinct keeps the first occurrence of each id, so the
 * order of the saved entries decides the history order.
 */
fun NNActivity.liveHistoryIds() = saved(true).filter { it.optString("type") == "live" }.map { it.optString("id") }.distinct()
fun NNActivity.liveHistoryChannels(channels: List<Channel>): List<Channel> {
    val channelsById = channels.associateBy { it.id }
    // History ids with no matching channel are dropped, and the result follows the history order
    // rather than the channel order.
    return liveHistoryIds().mapNotNull { channelsById[it] }
}

fun NNActivity.showChannelOptions(channel: Channel, favoriteChanged: () -> Unit = {}) {
    // These values are captured now so that a history action chosen later does nothing if the
    // playlist changed while the menu was open.
    val token = revision
    val historyKey = key()
    val inHistory = liveCategory == "@history" && showLiveHistory()
    val isFavorite = favorite(channel, "live")
    val labels = mutableListOf(if (isFavorite) "Remove from Favorites" else "Add to Favorites")
    if (!inHistory) labels += listOf("Sort channels", "Move channel", "Move to top", "Move to bottom")
    if (CatchupPolicy.days(channel) > 0) labels += "Catch-up"
    if (!demo && recordingEnabled) labels += "Record"
    // The history actions are inserted at index 0 and 1, ahead of the favorite label.
    if (inHistory) labels.addAll(0, listOf("Remove channel from History", "Clear all channel history"))
    // Dispatch compares the exact label strings, so a renamed label must also be renamed here.
    // Both favorite wordings fall through to the else branch.
    showChoiceMenu(channel.name, labels) { which -> when (labels[which]) {
        "Sort channels" -> chooseListSort(if (liveCategory == "@favorites") "favorites" else "live-channels:$liveCategory", "Sort channels", favoriteChanged)
        "Move to bottom" -> moveLiveChannel(channel, 1, favoriteChanged)
        "Move to top" -> moveLiveChannel(channel, 0, favoriteChanged)
        "Move channel" -> moveLiveChannel(channel) { favoriteChanged() }
        "Catch-up" -> showCatchup(channel)
        "Record" -> recordingOptions(channel)
        "Remove channel from History" -> removeHistory(token, this, historyKey, favoriteChanged, channel.id)
        "Clear all channel history" -> showChoiceMenu("Clear channel history for this playlist?", listOf("Clear history")) {
            // This runs only after the confirmation menu, and passes null to clear every live
            // entry.
            removeHistory(token, this@showChannelOptions, historyKey, favoriteChanged, null)
        }
        else -> { remember(channel, "live", removeExisting = true); favoriteChanged() }
    } }
}

/** Drops live history entries (all of them when [channelId] is null), unless the playlist changed meanwhile. */
private fun removeHistory(token: Int, activity: NNActivity, historyKey: String, favoriteChanged: () -> Unit, channelId: String?) {
    // If either the revision or the key differs from its captured value, the call returns without
    // writing anything.
    if (token != activity.revision || historyKey != activity.key()) return
    val remaining = activity.saved(true).filterNot {
        // A null channelId matches every live entry, while entries of other types are always kept.
        it.optString("type") == "live" && (channelId == null || it.optString("id") == channelId)
    }
    // The result is written back under "history_" + historyKey, and apply saves it asynchronously.
    activity.prefs.edit().putString("history_$historyKey", JSONArray(remaining).toString()).apply()
    favoriteChanged()
}
