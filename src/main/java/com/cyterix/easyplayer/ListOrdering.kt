/*
 * Keeps a per-list ordering choice in prefs and applies it to live categories, live channels and
 * favorites. Each list is stored under a key built from key() and a scope string: an int mode plus
 * a JSON array of ids for custom order. Every ordering call passes the stored mode and ids to
 * ListOrderPolicy.apply. chooseListSort changes the mode. moveOrderRows lets the user move one row
 * with the D-pad and then hands the new id order to a save callback. Both check that key() still
 * matches the value captured at start before writing anything.
 */
package com.cyterix.easyplayer

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owner key() "a" with scope "favorites" gives "list_order_a_favorites", so each owner and scope
 * has its own pair of prefs entries.
 */
private fun NNActivity.orderKey(scope: String) = "list_order_${key()}_$scope"

/**
 * The default applies only while nothing is stored; favorites callers pass 3.
 */
fun NNActivity.orderMode(scope: String, default: Int = ListOrderPolicy.PROVIDER): Int = prefs.getInt("${orderKey(scope)}_mode", default)

fun NNActivity.setOrderMode(scope: String, mode: Int) {
    prefs.edit().putInt("${orderKey(scope)}_mode", mode).apply()
}

/**
 * A missing entry reads as "[]". A malformed one falls back to an empty list instead of throwing.
 */
private fun NNActivity.customOrder(scope: String): List<String> = try {
    val array = JSONArray(prefs.getString("${orderKey(scope)}_ids", "[]")); (0 until array.length()).map { array.optString(it) }
} catch (e: Throwable) { emptyList() }

/**
 * Writing the ids also sets the mode to 3 in the same edit, so a saved custom order becomes the
 * active one at once.
 */
private fun NNActivity.saveCustomOrder(scope: String, ids: List<String>) {
    prefs.edit().putString("${orderKey(scope)}_ids", JSONArray(ids).toString()).putInt("${orderKey(scope)}_mode", ListOrderPolicy.CUSTOM).apply()
}

/**
 * Mode and custom ids are read from prefs on every call, so changes show at the next ordering.
 */
private fun <T> NNActivity.orderItems(items: List<T>, scope: String, id: (T) -> String, name: (T) -> String): List<T> {
    val mode = orderMode(scope)
    return ListOrderPolicy.apply(items, mode, customOrder(scope), id, name)
}

/**
 * Favorites pass no stored custom ids. Their identity is "type:id", so a live and a non-live item
 * with the same id stay distinct.
 */
fun NNActivity.sortedFavoriteItems(items: List<JSONObject>) =
    ListOrderPolicy.apply(items, orderMode("favorites", ListOrderPolicy.CUSTOM), emptyList(), { "${it.optString("type")}:${it.optString("id")}" }, { it.optString("name") })

fun NNActivity.orderedLiveCategories(items: List<Category>) = orderItems(items, "live-categories", { it.id }, { it.name })

/**
 * History keeps the order it was given. Favorites go through orderedFavorites. Each other category
 * has its own scope, so custom orders never mix across categories.
 */
fun NNActivity.orderLiveChannels(items: List<Channel>, category: String = liveCategory) = when (category) {
    "@favorites" -> orderedFavorites(items); "@history" -> items; else -> orderItems(items, "live-channels:$category", { it.id }, { it.name })
}

fun NNActivity.chooseListSort(scope: String, heading: String, after: () -> Unit) {
    val owner = key()
    val favorites = scope == "favorites"
    // Modes line up with labels by index. Favorites have no provider order, so their list starts
    // at CUSTOM.
    val modes = if (favorites) listOf(ListOrderPolicy.CUSTOM, ListOrderPolicy.ASC, ListOrderPolicy.DESC)
        else listOf(ListOrderPolicy.PROVIDER, ListOrderPolicy.ASC, ListOrderPolicy.DESC, ListOrderPolicy.CUSTOM)
    val labels = if (favorites) listOf("Custom (saved order)", "A–Z", "Z–A") else listOf("Provider order", "A–Z", "Z–A", "Custom order")
    val current = orderMode(scope, if (favorites) ListOrderPolicy.CUSTOM else ListOrderPolicy.PROVIDER)
    // A stored mode missing from modes gives indexOf -1, which is clamped so the first entry is
    // highlighted.
    showChoiceMenu(heading, labels, modes.indexOf(current).coerceAtLeast(0)) { i ->
        // Ignore the choice if the activity switched to another list meanwhile
        if (key() == owner) { setOrderMode(scope, modes[i]); after() }
    }
}

/**
 * Returns at once on an empty list. The scale factor s is the window height over 720, never below
 * .5, and all sizes are multiplied by it.
 */
private fun NNActivity.moveOrderRows(heading: String, source: List<OrderRow>, selectedId: String, save: (List<String>) -> Unit) {
    if (source.isEmpty()) return
    val owner = key(); val dialog = Dialog(this).apply { requestWindowFeature(Window.FEATURE_NO_TITLE) }; val s = (ui.height / 720f).coerceAtLeast(.5f)
    val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding((s * 22).toInt(), (s * 20).toInt(), (s * 22).toInt(), (s * 18).toInt()); background = panel(Color.rgb(17, 23, 27), Color.rgb(51, 62, 69), 20f * s) }
    root.addView(label(heading, s * 27f, true), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (s * 46).toInt()))
    val status = label("", s * 17f, false, Color.LTGRAY); root.addView(status, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (s * 38).toInt()))
    val list = ListView(this).apply { dividerHeight = (s * 6).toInt(); divider = ColorDrawable(Color.TRANSPARENT); selector = ColorDrawable(Color.TRANSPARENT) }
    // A missing selectedId selects row 0. order and selected are mutated by move, and the adapter
    // reads them on every redraw.
    root.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)); var order = source; var selected = source.indexOfFirst { it.id == selectedId }.coerceAtLeast(0)
    val adapter = object : BaseAdapter() {
        override fun getCount() = order.size; override fun getItem(p: Int) = order[p]; override fun getItemId(p: Int) = p.toLong()
        override fun getView(p: Int, convertView: View?, parent: ViewGroup?): View = ((convertView as? TextView) ?: label("", s * 20f, true)).apply {
            text = "${p + 1}.  ${order[p].name}"; maxLines = 1; ellipsize = TextUtils.TruncateAt.END; setPadding((s * 16).toInt(), 0, (s * 16).toInt(), 0); layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (s * 58).toInt()); background = glassRow(accent, p == selected, 12f * s)
        }
    }
    list.adapter = adapter
    // setSelection keeps the moved row scrolled into view after each change.
    fun refresh() { status.text = "Position ${selected + 1} of ${order.size} · ↑ ↓ Move · OK Save · Back Cancel"; adapter.notifyDataSetChanged(); list.setSelection(selected) }
    // The moved row keeps the selection, so repeated presses carry it further.
    fun move(to: Int) { order = FavoriteOrder.move(order, selected, to); selected = to; refresh() }
    // Up/down moves the selected row; OK saves only if the activity still shows the same list
    list.setOnKeyListener { _, code, event -> when (code) { KeyEvent.KEYCODE_DPAD_UP,KeyEvent.KEYCODE_DPAD_DOWN -> { if (event.action == KeyEvent.ACTION_DOWN) move((selected + if (code == KeyEvent.KEYCODE_DPAD_UP) -1 else 1).coerceIn(order.indices)); true }
        // Acts on the key-up of a non-canceled press but consumes both down and up, so the same
        // press never reaches other handlers.
        KeyEvent.KEYCODE_ENTER,KeyEvent.KEYCODE_DPAD_CENTER -> { if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) { dialog.dismiss(); if (key() == owner) save(order.map { it.id }) }; true } else -> false } }
    // A click moves the selected row to the clicked position rather than selecting the clicked
    // row.
    list.setOnItemClickListener { _, _, position, _ -> move(position) }
    val buttons = LinearLayout(this)
    fun raised(text: String) = label(text, s * 20f, true).apply { gravity = Gravity.CENTER; isFocusable = true; isClickable = true; background = glassRow(accent, false, 12f * s) }
    val saveButton = raised("Save order"); val cancel = raised("Cancel")
    buttons.addView(saveButton, LinearLayout.LayoutParams(0, (s * 46).toInt(), 1f).apply { rightMargin = (s * 10).toInt() }); buttons.addView(cancel, LinearLayout.LayoutParams(0, (s * 46).toInt(), 1f))
    root.addView(buttons, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (s * 46).toInt()).apply { topMargin = (s * 12).toInt() })
    saveButton.setOnClickListener { dialog.dismiss(); if (key() == owner) save(order.map { it.id }) }
    // Generated ids are needed because the nextFocus links below refer to views by id.
    list.id = View.generateViewId(); saveButton.id = View.generateViewId(); cancel.id = View.generateViewId()
    list.nextFocusRightId = saveButton.id; saveButton.nextFocusLeftId = list.id; saveButton.nextFocusUpId = list.id; cancel.nextFocusUpId = list.id
    // The size is set after show(). The transparent window background lets the rounded panel's
    // corners show.
    cancel.setOnClickListener { dialog.dismiss() }; dialog.setContentView(root); dialog.window?.setBackgroundDrawableResource(android.R.color.transparent); dialog.show(); dialog.window?.setLayout((ui.width * .88f).toInt(), (ui.height * .88f).toInt()); refresh(); list.requestFocus()
}

fun NNActivity.moveLiveCategory(category: Category, after: () -> Unit) {
    // Only categories that categoryVisibility allows are offered, so the saved order covers just
    // the visible ones.
    val base = (categories["live"] ?: emptyList<Category>()).filter { categoryVisibility("live").allows(it.id) }
    val items = orderedLiveCategories(base); moveOrderRows("Move category", items.map { OrderRow(it.id, it.name) }, category.id) { ids ->
        saveCustomOrder("live-categories", ids); after()
    }
}

fun NNActivity.moveLiveChannel(channel: Channel, destination: Int? = null, after: () -> Unit) {
    // A blank or "@"-prefixed category takes channels from every visible category. Otherwise only
    // that category's channels are used.
    val source = (catalogs["live"] ?: emptyList<Channel>()).filter { categoryVisibility("live").allows(it.category) && (liveCategory.isBlank() || liveCategory.startsWith("@") || it.category == liveCategory) }
    // The category is captured now, so a later switch cannot redirect the save to another scope.
    val base = orderLiveChannels(source); val scopeCategory = liveCategory
    fun save(ids: List<String>) {
        // For favorites, the live favorite objects are rebuilt in the new id order, and ids that
        // are not favorites are dropped.
        if (scopeCategory == "@favorites") { val selected = saved(false).filter { it.optString("type") == "live" }; val byId = selected.associateBy { it.optString("id") }; saveFavoriteOrder(ids.mapNotNull { byId[it] }) }
        else saveCustomOrder("live-channels:$scopeCategory", ids); after()
    }
    if (destination != null) {
        // A channel absent from the current list causes no save and no after() call.
        val from = base.indexOfFirst { it.id == channel.id }; if (from < 0) return
        // Any destination other than 0 sends the channel to the end. For example, 5 with 12 rows
        // gives target 11.
        val target = if (destination == 0) 0 else base.lastIndex
        save(FavoriteOrder.move(base, from, target).map { it.id })
    } else moveOrderRows("Move channel", base.map { OrderRow(it.id, it.name) }, channel.id, ::save)
}
