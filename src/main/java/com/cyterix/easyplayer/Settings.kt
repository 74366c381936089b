/*
 * Builds two screens for the current playlist: a saved list of history or favorites, and an
 * account details card. The saved list is filtered against the playlist's current catalogs and
 * category visibility, and each row opens the matching player or details view. Both screens
 * register themselves through scene with a back action and a way to rebuild.
 */
package com.cyterix.easyplayer

import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

fun NNActivity.showSaved(history: Boolean) {
    // Only history is built here; the favorites case is handed off completely to showFavorites.
    if (!history) return showFavorites()
    scene("saved", { showHome() }) { showSaved(history) }
    val allowed = DashboardLayout.kinds.associateWith { categoryVisibility(it) }
    val sourceCategories = catalogs.mapValues { (_, content) -> content.associate { it.id to it.category } }
    val raw = saved(history).filter { item ->
        val kind = item.optString("type").let { if (it == "movie") "vod" else it }
        // The category from the live catalog wins over the one stored with the item, so later
        // category changes still apply; the stored one is used only when the id is no longer in
        // the catalog.
        val current = sourceCategories[kind]?.get(item.optString("id")) ?: item.optString("category")
        // An item is dropped only when its kind has a visibility rule that rejects the category;
        // kinds with no rule are kept.
        allowed[kind]?.allows(current) != false
    }
    val list = list(stage, 24, 112, ui.dw - 48, ui.dh - 150)
    if (raw.isEmpty()) title(stage,
        (if (history) "Watch a channel or movie to add it here." else "Add a channel or title to Favorites to find it here.") +
            "\nThis list belongs only to the current playlist.", 32, 135, ui.dw - 64, 110, 22f)
    // Adapter rows are built from the same filtered list, so the click position indexes raw
    // directly.
    list.adapter = adapter(raw.map { "${it.optString("name")} • ${it.optString("type")}" })
    initialFocus(list)
    list.setOnItemClickListener { _, _, position, _ ->
        val item = raw[position]; val channel = channel(item)
        // Series entries open details when the channel is a series container, otherwise they play
        // directly; every type besides live and series opens as vod details.
        when (item.optString("type")) { "live" -> showFullscreen(channel, "live"); "series" -> if (channel.series) showDetails(channel, "series") { showSaved(history) } else playVod(channel,"series") { showSaved(history) }; else -> showDetails(channel,"vod") { showSaved(history) } }
    }
}

fun NNActivity.showAccount(returnToSettings: Boolean = false) {
    scene("account", { if (returnToSettings) showSettings() else showHome() }) { showAccount(returnToSettings) }
    // Content is at most 1000 px wide and centered, so on a 1920 px screen left is 460.
    val width = (ui.dw - 64).coerceAtMost(1000); val left = (ui.dw - width)/2
    title(stage, "Details for your current playlist", left, 142, width, 30, 18f, false, Color.LTGRAY)
    val card = place(stage, FrameLayout(this).apply {
        background = panel(Color.rgb(17, 23, 27), Color.rgb(42, 52, 59), 18f, 1)
    }, left, 194, width, 298)
    val rows = listOf(
        "Playlist" to playlistLabel(),
        "Username" to if (demo) "Preview" else account?.username.orEmpty(),
        "Account expires" to accountExpiryLabel(),
        "Max connections" to if (demo) "Preview" else account?.maxConnections?.toString().orEmpty().ifBlank{"Not provided"},
    )
    // Rows are 72 px apart from y 12, so the fourth ends at 276 inside the 298 px card; a fifth
    // row would overflow it.
    rows.forEachIndexed { i, (label, value) ->
        val y = 12 + i * 72
        title(card, label, 24, y, width/3, 48, 19f, true)
        title(card, value, width/3+24, y, width*2/3-48, 48, 20f, false, Color.LTGRAY).apply {
            maxLines=2; ellipsize=TextUtils.TruncateAt.END; gravity=Gravity.END or Gravity.CENTER_VERTICAL
        }
        // A divider is drawn under every row except the last.
        if (i < rows.lastIndex) place(card, View(this).apply { setBackgroundColor(Color.rgb(42, 52, 59)) }, 24, y+59, width-48, 1)
    }
    initialFocus(tile(stage, "Back", "back", left+(width-320)/2, 518, 320, 58) { if (returnToSettings) showSettings() else showHome() }.apply { background = loginRow(accent) })
}
