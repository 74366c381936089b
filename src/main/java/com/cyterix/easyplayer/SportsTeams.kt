/*
 * Reads the followed sports teams stored as a JSON array string in preferences, and builds the
 * screen that lists, searches and toggles them. showSportsTeams keeps mutable local state: the
 * followed map, fetched teams, the shown list and the loading and failed flags. The nested render
 * and followCurrent functions and the list adapter all share that state. With no league chosen,
 * typing starts a delayed remote search; choosing a league reopens the scene and loads that
 * league's teams once. Each follow toggle rewrites the whole stored array and re-renders.
 */
package com.cyterix.easyplayer

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/**
 * Entries missing id or name are skipped, and missing optional fields become empty strings.
 * Malformed stored JSON makes runCatching return an empty list instead of throwing.
 */
fun NNActivity.mySportsTeams(): List<FollowedSportsTeam> = runCatching {
    val array = JSONArray(prefs.getString(sportsPreferencePrefix() + "teams", "[]"))
    buildList {
        array.objects().forEach { item ->
            val id = item.optString("id")
            val name = item.optString("name")
            if (id.isNotBlank() && name.isNotBlank())
                add(FollowedSportsTeam(id, name, item.optString("leagueId"), item.optString("badge"), item.optString("leagueName")))
        }
    }
}.getOrDefault(emptyList())

// Key under which the team is followed: its own id, or a non-"tsdb/" entry with the same normalized name.
private fun followedId(followed: Map<String, FollowedSportsTeam>, team: FollowedSportsTeam): String? =
    followed.keys.firstOrNull { it == team.id }
        ?: followed.values.firstOrNull { !it.id.startsWith("tsdb/") && SearchPolicy.normalize(it.name) == SearchPolicy.normalize(team.name) }?.id

fun NNActivity.showSportsTeams(returnTo: () -> Unit, selectedLeague: SportsLeague? = null) {
    scene("sports_teams", returnTo) { showSportsTeams(returnTo, selectedLeague) }
    val prefix = sportsPreferencePrefix()
    // Keyed by id, so a duplicated stored id collapses to the last entry.
    var followed = mySportsTeams().associateBy { it.id }.toMutableMap()
    var teams = emptyList<FollowedSportsTeam>()
    var shown = emptyList<FollowedSportsTeam>()
    var loading = selectedLeague != null
    var failed = false
    // Captured so a delayed search can tell whether the scene was rebuilt before it runs.
    val generation = revision
    val leagues = SportsLeagues.all.filter { it.sport in setOf("football", "basketball", "baseball", "hockey", "soccer") }
    var search: EditText? = null
    var rows: ListView? = null
    var status: TextView? = null

    fun render(selected: String? = null) {
        val query = SearchPolicy.normalize(search?.text?.toString().orEmpty())
        // The followed teams, sorted by name, are shown only with no league and an empty query;
        // otherwise the fetched teams are shown. Either list is then filtered by normalized
        // substring.
        shown = (if (selectedLeague == null && query.isEmpty()) followed.values.sortedBy { it.name } else teams)
            .filter { query.isEmpty() || SearchPolicy.normalize(it.name).contains(query) }
        rows?.apply {
            adapter = object : BaseAdapter() {
                override fun getCount() = shown.size
                override fun getItem(position: Int) = shown[position]
                override fun getItemId(position: Int) = position.toLong()
                override fun getView(position: Int, recycled: View?, parent: ViewGroup?): View {
                    val team = shown[position]
                    // Goes through followedId, so a search result also counts as followed when a
                    // non-"tsdb/" entry has the same normalized name.
                    val following = followedId(followed, team) != null
                    // The getChildAt indices below depend on this child order: badge, name,
                    // league, follow label.
                    val row = recycled as? FrameLayout ?: FrameLayout(this@showSportsTeams).apply {
                        layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 82)
                        addView(ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER },
                            FrameLayout.LayoutParams(52, 52).apply { leftMargin = 18; topMargin = 15 })
                        title(this, "", 90, 8, ui.dw - 280, 34, 21f, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
                        title(this, "", 90, 44, ui.dw - 280, 28, 16f, false, Color.LTGRAY).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
                        title(this, "", ui.dw - 174, 16, 110, 46, 17f, true).apply { gravity = Gravity.CENTER }
                    }
                    row.background = panel(Color.rgb(17, 23, 27), if (following) accent else Color.rgb(42, 52, 59), 12f, 1)
                    (row.getChildAt(0) as ImageView).run {
                        tag = null
                        // The placeholder is set first so a recycled row does not keep the
                        // previous team's image; artwork loads only for http badge URLs.
                        setImageResource(android.R.drawable.btn_star_big_off)
                        if (team.badge.startsWith("http")) loadArtwork(this, team.badge)
                    }
                    (row.getChildAt(1) as TextView).text = team.name
                    (row.getChildAt(2) as TextView).text = team.leagueName.ifBlank {
                        // The fallback runs from stored league name, to the chosen league, to a
                        // league whose providerId matches, and finally to "Team".
                        selectedLeague?.name ?: leagues.firstOrNull { it.providerId == team.leagueId }?.name ?: "Team"
                    }
                    (row.getChildAt(3) as TextView).apply {
                        text = if (following) "✓ Following" else "+ Follow"
                        setTextColor(if (following) accent else Color.WHITE)
                    }
                    return row
                }
            }
            isFocusable = shown.isNotEmpty()
            // Restores the selection to the toggled team; an id not in the list gives -1, which is
            // coerced to the first row.
            setSelection(shown.indexOfFirst { it.id == selected }.coerceAtLeast(0))
        }
        // Earlier branches win, so a load in progress hides a stale failure or empty result.
        status?.text = when {
            loading -> "Loading teams…"
            failed -> "Teams are unavailable. Try again or choose a league."
            shown.isEmpty() && selectedLeague == null && query.isEmpty() -> "Search by team name or choose a league."
            shown.isEmpty() -> "No teams found"
            else -> "${followed.size} followed · Select a team to follow or unfollow it"
        }
    }

    title(stage, "My Teams", 24, 88, 700, 38, 28f, true)
    search = field(stage, "Search teams…", "search", 24, 148, 700, 52)
    val leagueButton = tile(stage, selectedLeague?.name ?: "Find teams by league", "sports", 744, 148, 488, 52) {
        val labels = listOf("My Teams") + leagues.map { it.name }
        // Menu index 0 is "My Teams" and leagues are shifted by one; with no league, indexOf gives
        // -1, so initial is 0.
        val initial = leagues.indexOf(selectedLeague) + 1
        showChoiceMenu("Choose a league", labels, initial) { index ->
            showSportsTeams(returnTo, leagues.getOrNull(index - 1))
        }
    }
    status = title(stage, "", 24, 208, 1208, 36, 18f, false, Color.LTGRAY)
    rows = list(stage, 24, 251, ui.dw - 48, ui.dh - 277 + stage.contentTopOffset).apply {
        divider = ColorDrawable(Color.TRANSPARENT)
        dividerHeight = 8
        selector = focusBackground(accent, false, 12f, 0)
        setDrawSelectorOnTop(true)
    }
    linkRows(listOf(listOf(search, leagueButton), listOf(rows)))
    wrapList(rows)

    fun followCurrent(position: Int) {
        val team = shown.getOrNull(position) ?: return
        val id = followedId(followed, team)
        // Removes under the matched key, which may be a different id matched by name; otherwise
        // adds under the team's own id.
        if (id != null) followed.remove(id) else followed[team.id] = team
        prefs.edit().putString(prefix + "teams", JSONArray(followed.values.map {
            JSONObject().put("id", it.id).put("name", it.name).put("leagueId", it.leagueId)
                .put("badge", it.badge).put("leagueName", it.leagueName)
        }).toString()).also { editor ->
            val league = selectedLeague ?: leagues.firstOrNull { it.providerId == team.leagueId }
            // Following a team also adds its league to the followed leagues set; unfollowing
            // leaves that set unchanged.
            if (id == null && league != null) editor.putStringSet(prefix + "leagues", followedSportsLeagues().map { it.id }.toSet() + league.id)
        }.apply()
        render(team.id)
        // When the toggle empties the list, focus moves to the league button so it does not rest
        // on an empty list.
        if (shown.isEmpty()) leagueButton.requestFocus()
    }

    rows.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ -> followCurrent(position) }

    var task: Runnable? = null
    changed(search) {
        // With a league chosen, typing only filters the teams already loaded, with no network
        // call.
        if (selectedLeague != null) return@changed render()
        task?.let(handler::removeCallbacks)
        val query = it.trim()
        // Queries shorter than two characters clear the results and fetch nothing.
        teams = emptyList(); failed = false; loading = query.length >= 2; render()
        // Debounced search; results are dropped if the scene or the query changed meanwhile.
        if (loading) task = Runnable {
            if (revision != generation) return@Runnable
            job({ SportsFeedReader.teams(sportsData("sportsTeamSearch", "q", query)) }, {
                // A late result is applied only if the field still holds the same query, so an
                // older reply cannot overwrite newer results.
                if (search.text.toString().trim() == query) { teams = it; loading = false; render() }
            }, {
                if (search.text.toString().trim() == query) { loading = false; failed = true; render() }
            })
        }.also { handler.postDelayed(it, 400) }
    }

    initialFocus(leagueButton)
    render()
    // League teams are fetched once per scene; later edits to the search field only filter them.
    if (selectedLeague != null) job({ SportsFeedReader.teams(sportsData("sportsTeams", "league", selectedLeague.providerId)) }, {
        teams = it; loading = false; render()
    }, { loading = false; failed = true; render() })
}
