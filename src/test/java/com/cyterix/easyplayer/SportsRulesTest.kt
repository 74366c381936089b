package com.cyterix.easyplayer

import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.widget.ListView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Uses SportsFixture's server, its local-noon clock and its key helpers.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = VerifiedApplication::class, qualifiers = "w960dp-h540dp-land-television")
class SportsRulesTest : SportsFixture() {
    @Test
    fun feedReaderJoinsFixturesLiveRowsAndBroadcastsAndResolvesStartsStatesAndTeams() {
        // A fixed now, so every expected start can be written relative to it.
        val now = SportsFeedReader.time("2025-01-18T15:00:00+00:00")
        val events = SportsFeedReader.read(JSONObject("""{"events":[
            {"idEvent":"1","idLeague":"4391","strHomeTeam":"Home Bears","strAwayTeam":"Away Hawks","idHomeTeam":"10","idAwayTeam":"11",
             "strTimestamp":"2025-01-18 14:00:00","strStatus":"Q3","intHomeScore":"7","intAwayScore":"3","strHomeTeamBadge":"https://b/h.png","strAwayTeamBadge":"ftp://b/a.png"},
            {"idEvent":"2","idLeague":"4328","strEvent":"A vs B","strTimestamp":"bad","dateEvent":"2025-01-18","strTime":"18:30:00","strStatus":"NULL"},
            {"idEvent":"3","idLeague":"4328","strEvent":"C vs D","strTimestamp":"2025-01-18T12:00:00+02:00","strStatus":"Match Postponed"},
            {"idEvent":"4","idLeague":"4328","strEvent":"E vs F","strTimestamp":"2025-01-18T10:00:00Z","strStatus":""},
            {"idEvent":"5","idLeague":"4328","strHomeTeam":"G","strAwayTeam":"H","dateEvent":"2025-01-18","strStatus":"1H","intHomeScore":"0"},
            {"idEvent":"6","idLeague":"9999","strEvent":"Unlisted league"}, {"idEvent":"","idLeague":"4328","strEvent":"No id"},
            {"idEvent":"7","idLeague":"4328"}, {"idEvent":"1","idLeague":"4391","strEvent":"Same key"}],
          "live":[{"idEvent":"5","strStatus":"FT","intHomeScore":"2"},{"idEvent":"2","strProgress":"NS"}],
          "broadcasts":[{"id":"1","network":"Net A"},{"id":"1","network":"Net A"},{"id":"1","network":"Net B"}]}"""), now)
        // Traced: event 1's zone-less 14:00 reads as UTC, one hour before now, and Q3 makes it
        // LIVE. Event 2's bad timestamp falls back to dateEvent plus strTime, 18:30, now plus 3.5
        // hours, with status NULL read as empty. Event 3's 12:00+02:00 is 10:00 UTC, five hours
        // back. Event 5 has only a date, so it starts at 0 and takes FT and home score 2 from its
        // live row. Event 6, event 7, the empty id and the repeated id 1 are all dropped.
        val hour = 3_600_000L
        assertEquals(listOf(
            listOf("football/nfl/1", "Away Hawks vs Home Bears", now - hour, SportsState.LIVE, "Q3"),
            listOf("soccer/eng.1/2", "A vs B", now + 7 * hour / 2, SportsState.UPCOMING, ""),
            listOf("soccer/eng.1/3", "C vs D", now - 5 * hour, SportsState.OTHER, "Match Postponed"),
            listOf("soccer/eng.1/4", "E vs F", now - 5 * hour, SportsState.OTHER, ""),
            listOf("soccer/eng.1/5", "H vs G", 0L, SportsState.FINAL, "FT")),
            events.map { listOf(it.key, it.title, it.start, it.state, it.detail) })
        // Teams come away first, each with its full and shortened names, score, tsdb/ id and
        // badge; the ftp badge becomes empty.
        assertEquals(listOf(SportsTeam("Away Hawks", listOf("Away Hawks", "Hawks"), "3", "tsdb/11", ""),
            SportsTeam("Home Bears", listOf("Home Bears", "Bears"), "7", "tsdb/10", "https://b/h.png")), events[0].teams)
        // Three broadcast rows give two networks, with the repeated Net A kept once.
        assertEquals(listOf("Net A", "Net B"), events[0].networks)
        // Event 5 lists away team H with no score, then home team G with the live row's 2.
        assertEquals(listOf("", "2"), events[4].teams.map { it.score })
        // phase() labels a detail: lowercase ft still gives Final, HT gives Halftime, not started
        // gives Upcoming, Q3 passes through and empty gives Status.
        assertEquals(listOf("Final", "Halftime", "Upcoming", "Q3", "Status"), listOf("ft", "HT", "not started", "Q3", "").map { events[3].copy(detail = it).phase() })
        // A feed without an events array throws instead of giving an empty list.
        assertThrows(Exception::class.java) { SportsFeedReader.read(JSONObject("""{"live":[]}""")) }
    }

    /**
     * Of five rows, the second Zeta, the empty id and the team named null are dropped. Alpha takes
     * strBadge over strTeamBadge, missing league fields stay empty, and the result is sorted by
     * name. A null teams array throws, while an empty one gives an empty list.
     */
    @Test
    fun feedReaderTeamsKeepTheFirstRowPerIdSortedByNameAndNeedTheTeamsArray() {
        val teams = SportsFeedReader.teams(JSONObject("""{"teams":[
            {"idTeam":"2","strTeam":"Zeta","idLeague":"4328","strTeamBadge":"https://b/z.png","strLeague":"Premier League"},
            {"idTeam":"1","strTeam":"Alpha","strBadge":"https://b/a.png","strTeamBadge":"https://b/old.png"},
            {"idTeam":"2","strTeam":"Zeta again"},{"idTeam":"","strTeam":"No id"},{"idTeam":"3","strTeam":"null"}]}"""))
        assertEquals(listOf(FollowedSportsTeam("tsdb/1", "Alpha", "", "https://b/a.png", ""),
            FollowedSportsTeam("tsdb/2", "Zeta", "4328", "https://b/z.png", "Premier League")), teams)
        assertEquals(emptyList<FollowedSportsTeam>(), SportsFeedReader.teams(JSONObject("""{"teams":[]}""")))
        assertThrows(Exception::class.java) { SportsFeedReader.teams(JSONObject("""{"teams":null}""")) }
    }

    /**
     * With nothing stored, the first five catalogue leagues are followed. A stored set loses ids
     * missing from the catalogue, such as gone/league, and comes back in catalogue order, not set
     * order.
     */
    @Test
    fun followedLeaguesDefaultToTheFirstFiveAndFollowTheCatalogueOrder() {
        val a = startActivity()
        assertEquals(listOf("NFL", "NBA", "MLB", "NHL", "Premier League"), a.followedSportsLeagues().map { it.name })
        a.prefs.edit().putStringSet(a.sportsPreferencePrefix() + "leagues", setOf("golf/pga", "gone/league", "soccer/eng.1", "basketball/nba")).commit()
        assertEquals(listOf("NBA", "Premier League", "PGA Tour"), a.followedSportsLeagues().map { it.name })
        // A stored refresh of 60 seconds reads back as 120.
        a.prefs.edit().putInt(a.sportsPreferencePrefix() + "refresh", 60).commit()
        assertEquals(120, a.sportsRefreshSeconds())
    }

    @Test
    fun channelsForAGameRankRememberedThenGuideThenTeamNamesThenNetworkAndObeyTheMatchSettings() {
        @Suppress("UNCHECKED_CAST")
        val live = server.data()["live"] as MutableList<Any?>
        live += mapOf("id" to 203L, "name" to "Gulls v Suns Live", "category" to "2")
        live += mapOf("id" to 204L, "name" to "Gullsville Suns", "category" to "2")
        val a = signedIn()
        val prefix = a.sportsPreferencePrefix()
        // Channel 302, remembered for basketball/nba, ranks first as REMEMBERED.
        a.prefs.edit().putString(prefix + "remembered_basketball/nba", "302").commit()
        val now = System.currentTimeMillis()
        // A programme on channel 201 running now, titled with both teams, gives the GUIDE match.
        a.guides["201"] = now to listOf(Programme("NBA: Suns at Gulls", "", now - 3_600_000L, now + 3_600_000L))
        a.openSports()
        // Opens the focused game's channel list, waits until it is focusable or shows the empty
        // message, reads each row's channel name and match kind, then goes back.
        fun channels(): List<Pair<String, SportsMatch>> {
            a.press(KEYCODE_DPAD_CENTER)
            val list = a.stage.descendants().filterIsInstance<ListView>().single()
            a.waitFor { list.isFocusable || "No matching channels found in this playlist." in a.texts() }
            val found = (0 until list.count).map { @Suppress("UNCHECKED_CAST") (list.getItemAtPosition(it) as Pair<Channel, SportsMatch>).let { (c, m) -> c.name to m } }
            a.press(KEYCODE_BACK)
            return found
        }
        // Down from the filter bar to the first game card.
        a.press(KEYCODE_DPAD_DOWN)
        assertEquals(listOf("Music Hits" to SportsMatch.REMEMBERED, "Sports One" to SportsMatch.GUIDE,
            "Gulls v Suns Live" to SportsMatch.TITLE, "Sports Two HD" to SportsMatch.NETWORK), channels())
        // Turning off network matches drops Sports Two HD; guide-only then leaves just the guide
        // match.
        a.prefs.edit().putBoolean(prefix + "network_matches", false).commit()
        assertEquals(listOf("Music Hits", "Sports One", "Gulls v Suns Live"), channels().map { it.first })
        a.prefs.edit().putBoolean(prefix + "guide_matches_only", true).commit()
        assertEquals(listOf("Sports One" to SportsMatch.GUIDE), channels())
        // Right moves to the next game, which has no matching channels.
        a.press(KEYCODE_DPAD_RIGHT)
        assertEquals(emptyList<Pair<String, SportsMatch>>(), channels())
    }

    /**
     * Checks the refresh gate: a refresh pressed right after opening changes nothing, one pressed
     * after ten seconds fetches, the automatic refresh fetches after 240 seconds, and a failed
     * fetch keeps the games already shown.
     */
    @Test
    fun scoreFeedRefreshesOnlyAfterItsMinimumIntervalsAndKeepsSavedGamesWhenAFetchFails() {
        val a = signedIn().openSports()
        val teams = (league("4387")["teams"] as List<*>).map { @Suppress("UNCHECKED_CAST") (it as MutableMap<String, Any?>) }
        fun shows(name: String) = a.rows().flatten().any { name in it }
        a.focus("Refresh scores", KEYCODE_DPAD_RIGHT)
        teams[0]["name"] = "Harbor City Herons"
        a.press(KEYCODE_DPAD_CENTER)
        // Gives any fetch about half a second to land, so the unchanged name below shows that this
        // press fetched nothing.
        repeat(10) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
        assertTrue(shows("Harbor City Gulls"))
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        a.press(KEYCODE_DPAD_CENTER)
        a.waitFor { shows("Harbor City Herons") }
        teams[1]["name"] = "Mesa Valley Moons"
        ShadowLooper.idleMainLooper(240, TimeUnit.SECONDS)
        a.waitFor { shows("Mesa Valley Moons") }
        // With the server stopped the next refresh fails, and the games already shown, with both
        // renamed teams, remain.
        server.stop()
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        a.press(KEYCODE_DPAD_CENTER)
        a.waitFor { "Some events could not refresh. Showing saved results." in a.texts() }
        assertTrue(shows("Harbor City Herons vs Mesa Valley Moons"))
    }
}
