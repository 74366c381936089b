package com.cyterix.easyplayer

import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ranks every saved live favorite by its place in the sorted favorites, as an id to index map,
 * then keeps only the channels whose id has a rank and orders them by it; for example live
 * favorites [b, a] and channels [a, b, c] give [b, a]. If an id repeats, toMap keeps the last
 * index.
 */
fun NNActivity.orderedFavorites(channels: List<Channel>): List<Channel> {
    val ranks = sortedFavoriteItems(saved(false))
        .filter { it.optString("type") == "live" }
        .mapIndexed { index, item -> item.optString("id") to index }
        .toMap()
    return channels.filter { it.id in ranks }.sortedBy { ranks[it.id] }
}

/**
 * Registers this screen as a scene that goes back to home and rebuilds itself with the same
 * selection and filter, then draws filter tiles, a sort tile and the filtered favorites list;
 * selectedId only chooses which row is selected at start.
 */
fun NNActivity.showFavorites(selectedId: String = "", filter: String = "All") {
    scene("saved", { showHome() }) { showFavorites(selectedId, filter) }
    title(stage, "Favorites", 24, 98, 600, 52, 34f, true)
    title(stage, "Saved to this playlist · Hold OK to manage", 24, 152, ui.dw - 48, 30, 19f, false, MaterialSurfaces.onSurfaceVariant)
    val filters = listOf("All", "Live TV", "Movies", "Series")
    // Each filter tile rebuilds the screen with its label and no selected id, and is marked
    // selected when it matches the active filter.
    val filterButtons = filters.mapIndexed { index, label ->
        tile(stage, label, "none", 24 + index * 190, 194, 178, 44, false, false) { showFavorites(filter = label) }.also {
            it.isSelected = label == filter
        }
    }
    // Mode 3 is the default and the mode that saveFavoriteOrder sets, so anything other than 1 or
    // 2 shows as Custom.
    val sortLabel = when (orderMode("favorites", 3)) { 1 -> "A–Z"; 2 -> "Z–A"; else -> "Custom" }
    val sortButton = tile(stage, "Sort: $sortLabel", "list", ui.dw - 260, 98, 236, 44, false, false) {
        chooseListSort("favorites", "Sort Favorites") { showFavorites(selectedId, filter) }
    }.also { it.background = loginRow(accent) }
    val all = saved(false)
    val items = sortedFavoriteItems(all).filter { item ->
        val type = if (item.optString("type") == "movie") "vod" else item.optString("type")
        val channel = catalogs[type]?.firstOrNull { it.id == item.optString("id") }
        val allowed = categoryVisibility(type).allows(channel?.category ?: item.optString("category"))
        allowed && when (filter) {
            "Movies" -> item.optString("type") == "vod" || item.optString("type") == "movie"
            "Series" -> item.optString("type") == "series"
            "Live TV" -> item.optString("type") == "live"
            else -> true
        }
    }
    val list = list(stage, 24, 254, ui.dw - 48, ui.dh - 294 + stage.contentTopOffset).apply { dividerHeight = 8 }
    list.adapter = object : BaseAdapter() {
        override fun getCount() = items.size
        override fun getItem(position: Int) = items[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
            // Rows are reused, and the code below finds the parts by child index, so the order
            // matters: 0 logo, 1 star, 2 name, 3 type label.
            val row = view as? FrameLayout ?: FrameLayout(this@showFavorites).apply {
                layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 82)
                background = glassRow(accent, false, 16f)
                ImageView(this@showFavorites).apply { scaleType = ImageView.ScaleType.FIT_CENTER }.also { place(it, 16, 13, 58, 56) }
                place(NNIcon(this@showFavorites, "star", accent), 22, 20, 42, 42)
                title(this, "", 94, 8, ui.dw - 230, 38, 24f, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
                title(this, "", 94, 48, ui.dw - 230, 25, 17f, false, MaterialSurfaces.onSurfaceVariant)
            }
            val item = items[position]
            val icon = row.getChildAt(0) as ImageView
            val iconUrl = item.optString("icon")
            // Only icons starting with "http" count as logos; any other value hides the logo and
            // shows the star.
            val hasLogo = iconUrl.startsWith("http")
            icon.visibility = if (hasLogo) View.VISIBLE else View.GONE
            row.getChildAt(1).visibility = if (hasLogo) View.GONE else View.VISIBLE
            // The tag holds the URL last shown in this reused row, so the old image is cleared
            // only when the URL changed, and a row that stays on the same item keeps its picture.
            if (icon.tag != iconUrl) {
                icon.tag = iconUrl
                icon.setImageDrawable(null)
            }
            if (hasLogo) loadArtwork(icon, iconUrl)
            (row.getChildAt(2) as TextView).text = item.optString("name")
            (row.getChildAt(3) as TextView).text = when (item.optString("type")) { "live" -> "Live TV"; "series" -> "Series"; else -> "Movie" }
            return row
        }
    }
    if (items.isEmpty()) title(stage, "Add a channel or title to Favorites to find it here.", 24, 272, ui.dw - 48, 70, 22f, false)
    list.setOnItemClickListener { _, _, position, _ ->
        val item = items[position]
        val channel = channel(item)
        // Whatever opens next returns here with this item selected and the same filter.
        val retry: () -> Unit = { showFavorites(channel.id, filter) }
        // A series item whose channel is not marked as a series is played directly instead of
        // opening details.
        when (item.optString("type")) {
            "live" -> showFullscreen(channel, "live", false, onBack = retry)
            "series" -> if (channel.series) showDetails(channel, "series", returnTo = retry) else playVod(channel, "series", returnTo = retry)
            else -> showDetails(channel, "vod", returnTo = retry)
        }
    }
    // Returning true consumes the long press, so the normal click does not also fire.
    list.setOnItemLongClickListener { _, _, pressedPosition, _ ->
        manageFocusedItem(items, filter, pressedPosition)
        true
    }
    wrapList(list) { manageFocusedItem(items, filter, it) }
    filterButtons.forEach { it.nextFocusDownId = list.id }
    list.nextFocusUpId = filterButtons.first().id
    filterButtons.last().nextFocusRightId = sortButton.id
    sortButton.nextFocusLeftId = filterButtons.last().id
    sortButton.nextFocusDownId = list.id
    // indexOfFirst gives -1 when selectedId is empty or not found, which is raised to 0 so the
    // first row is selected.
    list.setSelection(items.indexOfFirst { it.optString("id") == selectedId }.coerceAtLeast(0))
    initialFocus(if (items.isEmpty()) filterButtons.first() else list)
}

/** Opens the side sheet of actions for the favorite at [index]. */
private fun NNActivity.manageFocusedItem(items: List<JSONObject>, filter: String, index: Int) {
    // An index outside the list does nothing.
    val item = items.getOrNull(index) ?: return
    val selectedId = item.optString("id")
    val name = item.optString("name")
    // Move to top and bottom reorder the visible, filtered list; saveFavoriteOrder then merges
    // that order back into all saved favorites, so hidden items are not lost. Remove rebuilds
    // without a selected id because the item is gone.
    showSideSheet(name, arrayOf(
        SheetAction("Move", action = { showFavoriteMove(items, index, filter) }),
        SheetAction("Move to top", action = { saveFavoriteOrder(FavoriteOrder.move(items, index, 0)); showFavorites(selectedId, filter) }),
        SheetAction("Move to bottom", action = { saveFavoriteOrder(FavoriteOrder.move(items, index, items.lastIndex)); showFavorites(selectedId, filter) }),
        SheetAction("Remove favorite", action = { val channel = channel(item); remember(channel, item.optString("type"), false, true); showFavorites(filter = filter) })
    ).toList())
}

/**
 * Keys items as type and id, such as "live:42", so the same id saved under two types stays
 * separate when merging.
 */
internal fun favoriteIdentity(item: JSONObject): String = "${item.optString("type")}:${item.optString("id")}"

/**
 * Saving a custom order also switches the favorites sort to mode 3, so the screen shows the saved
 * order instead of A–Z or Z–A; the result is stored as JSON under "favorites_" plus key().
 */
fun NNActivity.saveFavoriteOrder(order: List<JSONObject>) {
    setOrderMode("favorites", 3)
    prefs.edit().putString("favorites_${key()}", JSONArray(FavoriteOrder.merge(saved(false), order, ::favoriteIdentity)).toString()).apply()
}

/**
 * The adapter and the local functions share the mutable items and focused values, so every move
 * updates what is drawn. Back returns to Favorites without saving, and a rebuild of this scene
 * starts again from original and from, dropping moves that were not saved.
 */
private fun NNActivity.showFavoriteMove(original: List<JSONObject>, from: Int, filter: String) {
    val item = original.getOrNull(from) ?: return
    var items = original
    var focused = from
    scene("favorite-move", { showFavorites(item.optString("id"), filter) }) { showFavoriteMove(original, from, filter) }
    title(stage, "Move favorite", 24, 98, ui.dw - 48, 50, 32f, true)
    val status = title(stage, "", 24, 153, ui.dw - 48, 36, 19f, false, MaterialSurfaces.onSurfaceVariant)
    val list = list(stage, 24, 206, ui.dw - 48, ui.dh - 244 + stage.contentTopOffset).apply { dividerHeight = 6 }
    val adapter = object : BaseAdapter() {
        override fun getCount() = items.size
        override fun getItem(position: Int) = items[position]
        override fun getItemId(position: Int) = position.toLong()
        // Builds a new row on every call instead of reusing view, so the moving row's highlight
        // and number are always current after notifyDataSetChanged.
        override fun getView(position: Int, view: View?, parent: ViewGroup?): View = FrameLayout(this@showFavoriteMove).apply {
            val value = items[position]
            layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 82)
            background = glassRow(accent, position == focused, 16f)
            // Spoken text such as "3. News. Moving" gives the position and marks the row being
            // moved.
            contentDescription = "${position + 1}. ${value.optString("name")}${if (position == focused) ". Moving" else ""}"
            title(this, "${position + 1}", 12, 0, 36, 82, 18f, true, MaterialSurfaces.onSurfaceVariant).gravity = Gravity.CENTER
            ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }.also { icon ->
                place(icon, 60, 13, 58, 56)
                val artwork = value.optString("icon")
                if (artwork.startsWith("http")) loadArtwork(icon, artwork) else place(NNIcon(context, "star", Color.WHITE), 66, 20, 42, 42)
            }
            title(this, value.optString("name"), 138, 8, ui.dw - 280, 38, 24f, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
            title(this, when (value.optString("type")) { "live" -> "Live TV"; "series" -> "Series"; else -> "Movie" }, 138, 48, ui.dw - 280, 25, 17f, false, MaterialSurfaces.onSurfaceVariant)
            title(this, if (position == focused) "↕" else "≡", ui.dw - 106, 0, 42, 82, 26f, true, if (position == focused) accent else MaterialSurfaces.onSurfaceVariant).gravity = Gravity.CENTER
        }
    }
    list.adapter = adapter
    // Setting the selection to focused keeps the moving row in view after each change.
    fun refresh() { status.text = "Position ${focused + 1} of ${items.size} · ↑ ↓ Move · OK Save · Back Cancel"; adapter.notifyDataSetChanged(); list.setSelection(focused) }
    // focused follows the item to its new index, so the next key press moves the same item again.
    fun move(to: Int) { items = FavoriteOrder.move(items, focused, to); focused = to; refresh() }
    fun saveAndClose() { saveFavoriteOrder(items); showFavorites(item.optString("id"), filter) }
    list.setOnKeyListener { _, keyCode, event -> when (keyCode) {
        // Up and down move the item on key down, so a held key keeps moving it; coerceIn keeps the
        // target inside the list, so up on the first row gives index 0. Both actions are consumed,
        // so the list does not move its own selection.
        KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> { if (event.action == KeyEvent.ACTION_DOWN) move((focused + if (keyCode == KeyEvent.KEYCODE_DPAD_UP) -1 else 1).coerceIn(items.indices)); true }
        // OK or Enter saves on release, and a canceled release does not save; the key down is
        // consumed as well.
        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> { if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) saveAndClose(); true }
        else -> false
    } }
    // Choosing a row moves the held item straight to that position.
    list.setOnItemClickListener { _, _, position, _ -> move(position) }
    refresh()
    initialFocus(list)
}
