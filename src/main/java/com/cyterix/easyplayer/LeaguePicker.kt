/*
 * Builds a screen for following sports leagues: a row of sport tabs filters a four-column grid,
 * and clicking a grid cell toggles that league's id in a string set stored in prefs under a
 * sportsPreferencePrefix key. The tabs, the grid and its adapter share the mutable activeSport,
 * visibleLeagues and selected values, and render refreshes the grid and the counter after each
 * change. Once the screen is shown, league badges older than a week are fetched one at a time,
 * stopping when revision changes.
 */
package com.cyterix.easyplayer

import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout

fun NNActivity.showLeaguePicker(returnTo: () -> Unit) {
    // Passes scene a closure that reopens this screen with the same returnTo.
    scene("sports_leagues", returnTo) { showLeaguePicker(returnTo) }
    // Captured so the badge loop below can tell when revision has moved on and stop.
    val token = revision
    val key = sportsPreferencePrefix() + "leagues"
    // Copied into a new mutable set because the set returned by getStringSet must not be changed
    // in place; a missing key gives the default leagues.
    val selected = prefs.getStringSet(key, SportsLeagues.defaults)?.toMutableSet() ?: mutableSetOf()
    val allLeagues = SportsLeagues.all
    var activeSport = "All sports"
    var visibleLeagues = allLeagues

    // Turns stored sport ids into tab labels; any value not listed shows as Tennis.
    fun sportName(value: String) = when (value) {
        "soccer" -> "Soccer"
        "basketball" -> "Basketball"
        "football" -> "Football"
        "baseball" -> "Baseball"
        "hockey" -> "Hockey"
        "racing" -> "Motorsport"
        "mma" -> "Fighting"
        "golf" -> "Golf"
        else -> "Tennis"
    }

    val root = stage
    title(root, "Follow leagues", 24, 100, ui.dw - 250, 48, 34f, true)
    title(root, "Choose the leagues you want to see in Sports.", 24, 152, ui.dw - 48, 32, 20f, false, MaterialSurfaces.onSurfaceVariant)
    val done = tile(root, "Done", "none", ui.dw - 190, 100, 164, 48, false, true, returnTo)

    val sportsScroll = HorizontalScrollView(this).also { it.isHorizontalScrollBarEnabled = false }
    val sportsBar = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
    place(root, sportsScroll, 24, 202, ui.dw - 48, 46).also { it.addView(sportsBar) }

    val grid = GridView(this).apply {
        numColumns = 4
        horizontalSpacing = 12
        verticalSpacing = 14
        stretchMode = GridView.STRETCH_COLUMN_WIDTH
        selector = panel(Color.TRANSPARENT, accent, 18f, 3)
        isDrawSelectorOnTop = true
    }
    place(root, grid, 24, 270, ui.dw - 48, ui.dh - 372 + stage.contentTopOffset)
    val selectedCount = title(root, "", 24, ui.dh - 84 + stage.contentTopOffset, ui.dw - 48, 30, 22f, true, accent)
    title(root, "Changes saved automatically · OK Follow / unfollow · Back Done", 24, ui.dh - 48 + stage.contentTopOffset, ui.dw - 48, 28, 18f, false, MaterialSurfaces.onSurfaceVariant)

    val adapter = object : BaseAdapter() {
        override fun getCount() = visibleLeagues.size
        override fun getItem(i: Int) = visibleLeagues[i]
        // Uses the position in allLeagues, so an item keeps the same id whichever tab filter is
        // active.
        override fun getItemId(i: Int) = allLeagues.indexOf(visibleLeagues[i]).toLong()

        override fun getView(i: Int, convert: View?, parent: ViewGroup?): View {
            val league = visibleLeagues[i]
            // The grid is ui.dw - 48 wide, minus three 12-pixel gaps, split over four columns;
            // with ui.dw 1920 each cell is 459.
            val width = (ui.dw - 84) / 4
            val cell = FrameLayout(this@showLeaguePicker)
            cell.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 138)
            val picked = league.id in selected
            cell.background = glassRow(accent, picked, 18f)
            val logo = ImageView(this@showLeaguePicker).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
            place(cell, logo, 14, 28, 64, 70)
            val badge = prefs.getString("league_badge_${league.providerId}", "")
            // A stored badge is used only when it starts with http; otherwise a generic sports
            // icon is drawn instead.
            if (!badge.isNullOrEmpty() && badge.startsWith("http")) loadArtwork(logo, badge)
            else place(cell, NNIcon(this@showLeaguePicker, "sports", accent), 26, 40, 40, 40)
            place(cell, View(this@showLeaguePicker).apply { setBackgroundColor(MaterialSurfaces.outlineVariant) }, 88, 28, 1, 80)
            title(cell, league.name, 103, 26, width - 132, 60, 22f, true).apply {
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            }
            title(cell, sportName(league.sport), 103, 93, width - 116, 28, 17f, false, MaterialSurfaces.onSurfaceVariant)
            title(cell, if (picked) "✓" else "○", width - 33, 8, 25, 26, 21f, true, if (picked) accent else Color.LTGRAY)
            cell.contentDescription = "${league.name}, ${if (picked) "followed" else "not followed"}"
            return cell
        }
    }

    fun render() { adapter.notifyDataSetChanged(); selectedCount.text = "${selected.size} leagues selected" }
    val tiles = mutableListOf<View>()
    (listOf("All sports") + allLeagues.map { sportName(it.sport) }.distinct()).forEach { sport ->
        val tab = NNTile(this, sport, "none", accent, false, false).apply {
            isSelected = sport == activeSport
            setOnClickListener {
                activeSport = sport
                // Filtering compares display labels, so a tab only matches leagues whose sportName
                // equals its text.
                visibleLeagues = if (sport == "All sports") allLeagues else allLeagues.filter { sportName(it.sport) == sport }
                tiles.forEach { it.isSelected = (it as? NNTile)?.contentDescription == sport }
                tiles.forEach { it.isSelected = false }
                isSelected = true
                // setSelection(0) moves back to the first league of the new filter.
                render(); grid.setSelection(0)
            }
            contentDescription = sport
        }
        // Tab width is 11 per character plus 40, at least 125: All sports gives 150, and Golf
        // gives 125.
        sportsBar.addView(tab, LinearLayout.LayoutParams((sport.length * 11 + 40).coerceAtLeast(125), 44).apply { rightMargin = 10 })
        tiles.add(tab)
    }

    grid.adapter = adapter
    grid.setOnItemClickListener { _, _, i, _ ->
        val item = visibleLeagues[i]
        // Toggles the league: add returns false when the id is already followed, and then it is
        // removed instead.
        if (!selected.add(item.id)) selected.remove(item.id)
        // Stores a copy of the set on every click, so no separate save step is needed.
        prefs.edit().putStringSet(key, selected.toSet()).apply(); render()
    }
    tiles.forEach { it.id = View.generateViewId(); it.nextFocusDownId = grid.id }
    // tiles is never empty, because All sports is always added first.
    grid.nextFocusUpId = tiles.first().id; done.nextFocusDownId = grid.id
    render(); initialFocus(grid)

    // Badges older than a week are refreshed one league at a time.
    val missing = allLeagues.filter { System.currentTimeMillis() - prefs.getLong("league_badge_time_${it.providerId}", 0L) > 604_800_000L }
    fun loadNext(index: Int) {
        // Stops at the end of the list, once revision no longer matches the captured token, or in
        // demo mode.
        if (index >= missing.size || revision != token || demo) return
        val league = missing[index]
        job({ sportsData("sportsLeagueBadge", "league", league.providerId).optString("badge") }, { badge ->
            if (badge.startsWith("https://") || badge.startsWith("http://")) {
                prefs.edit().putString("league_badge_${league.providerId}", badge)
                    .putLong("league_badge_time_${league.providerId}", System.currentTimeMillis()).apply()
                adapter.notifyDataSetChanged()
            }
            // Waits 400 ms before the next league whether or not a badge was saved.
            handler.postDelayed({ loadNext(index + 1) }, 400L)
        }) { handler.postDelayed({ loadNext(index + 1) }, 400L) }
    }
    loadNext(0)
}
