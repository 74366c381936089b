package com.cyterix.easyplayer

import android.preference.PreferenceManager
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.KeyEvent.KEYCODE_MENU
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.server.StandInServer
import java.util.SimpleTimeZone
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/** Stand-in server, local noon (so the feed's games of the last and next hours are today's), and the helpers the sports tests share. */
abstract class SportsFixture {
    /**
     * Assigned in start(), before any test body runs.
     */
    lateinit var server: StandInServer
    /**
     * The default zone as found, restored in stop() so later tests see it unchanged.
     */
    private val zone = TimeZone.getDefault()

    @Before fun start() {
        // The offset is noon minus the time since UTC midnight, so local time reads 12:00: at
        // 09:00 UTC the offset is +3 hours, and at 18:00 UTC it is -6 hours. It always stays
        // within ±12 hours, so it fits an Int.
        TimeZone.setDefault(SimpleTimeZone((43_200_000L - System.currentTimeMillis() % 86_400_000L).toInt(), "Noon"))
        server = StandInServer.start(0)
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("panel_config_url", server.panelConfigUrl()).commit()
    }

    @After fun stop() { server.stop(); TimeZone.setDefault(zone) }

    fun signedIn(): NNActivity = startActivity().apply {
        // Waits for sportsTvBeta before signing in, then for home with an account set, so a test
        // begins on home with sports enabled.
        waitFor { sportsTvBeta }
        signInAndSave(Provider("standin", "Stand-in", server.baseUrl()), "demo", "demo1234")
        waitFor { screen == "home" && account != null }
    }

    fun NNActivity.waitFor(what: () -> Boolean) {
        // Up to 300 rounds of 50 ms of looper time plus 20 ms of real sleep, about 15 s of looper
        // time, before failing with the screen name and shown texts.
        repeat(300) {
            if (what()) return
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
        fail("Timed out on $screen: ${texts()}")
    }

    /**
     * Only shown views count, so text on hidden views is ignored.
     */
    fun NNActivity.texts() = stage.descendants().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    /** Presses key until the focused view's description starts with label. */
    fun NNActivity.focus(label: String, key: Int) {
        // At most eight presses; the assertion message names the label and the focus actually
        // reached.
        repeat(8) { if (focused?.contentDescription?.startsWith(label) != true) press(key) }
        assertTrue("$label: ${focused?.contentDescription}", focused?.contentDescription?.startsWith(label) == true)
    }

    /** Home → Settings → Sports → row. */
    fun NNActivity.openSportsSetting(row: String) {
        // Two downs reach the home row with Settings; Settings, the Sports section and then the
        // row are each found by pressing until focus matches.
        press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN)
        focus("Settings", KEYCODE_DPAD_RIGHT)
        press(KEYCODE_DPAD_CENTER)
        focus("Sports", KEYCODE_DPAD_DOWN)
        press(KEYCODE_DPAD_CENTER)
        focus(row, KEYCODE_DPAD_DOWN)
        press(KEYCODE_DPAD_CENTER)
    }

    /** Home → the Sports tile → the scoreboard, once its games are shown. */
    fun NNActivity.openSports() = apply {
        // apply returns the activity so calls chain; it returns only once at least one row of
        // cards is shown.
        press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN)
        focus("Sports", KEYCODE_DPAD_RIGHT)
        press(KEYCODE_DPAD_CENTER)
        assertEquals("sports", screen)
        waitFor { rows().isNotEmpty() }
    }

    /** The scoreboard's rows of cards, as the cards' spoken descriptions. */
    fun NNActivity.rows() = stage.descendants().filterIsInstance<RecyclerView>()
        .map { row -> (0 until row.childCount).map { row.getChildAt(it).contentDescription.toString() } }

    /**
     * single() fails unless the latest dialog holds exactly one ListView.
     */
    fun dialogList() = ShadowDialog.getLatestDialog().window!!.decorView.descendants().filterIsInstance<ListView>().single()

    /**
     * Clicks the first row equal to text, throwing if there is none, then idles the main looper so
     * the choice takes effect.
     */
    fun pick(text: String) = dialogList().let { list ->
        list.performItemClick(null, (0 until list.count).first { list.getItemAtPosition(it) == text }, 0)
        ShadowLooper.idleMainLooper()
    }

    @Suppress("UNCHECKED_CAST")
    fun league(id: String) = (server.data()["sports"] as List<MutableMap<String, Any?>>).first { it["id"] == id }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = VerifiedApplication::class, qualifiers = "w960dp-h540dp-land-television")
class SportsTest : SportsFixture() {
    /**
     * Keeps the first two comma-separated parts of a card description, e.g. "NBA, Harbor City
     * Gulls vs Mesa Valley Suns".
     */
    private fun List<String>.titles() = map { it.split(", ").take(2).joinToString(", ") }

    /**
     * Checks the three groups of today's games, then each filter: the NBA chip, My teams with
     * nothing followed, and the day picker.
     */
    @Test
    fun scoreboardGroupsTodaysGamesAndFiltersByLeagueMyTeamsAndDay() {
        // Adds a game with start_minutes 1440, a day's worth of minutes, which the Tomorrow view
        // at the end must list.
        @Suppress("UNCHECKED_CAST")
        (league("4380")["events"] as MutableList<Any?>).add(mapOf("id" to "900309", "home" to "134902", "away" to "134901", "start_minutes" to 1440L))
        val a = signedIn().openSports()
        // The rows come in group order: live now, starting soon, finished.
        val (live, soon, finished) = a.rows().map { it.titles() }
        assertTrue(listOf("Live now", "Starting soon", "Finished").all { it in a.texts() })
        assertEquals(listOf("NBA, Harbor City Gulls vs Mesa Valley Suns", "Premier League, Northbridge FC vs Riverside United"), live)
        assertEquals(listOf("NHL, Northfield Owls vs Granite Bay Foxes", "Premier League, Kingsport City vs Eastvale Rovers", "NBA, Lakeshore Pines vs Harbor City Gulls"), soon)
        assertTrue(finished.containsAll(listOf("Premier League, Riverside United vs Kingsport City", "NHL, Granite Bay Foxes vs Northfield Owls")))
        assertEquals("My sports", a.focused?.contentDescription)
        // Down into the live row, right to its second card, then down lands on the second card of
        // the soon row.
        a.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN)
        assertTrue(a.focused?.contentDescription!!.startsWith("Premier League, Kingsport City vs Eastvale Rovers"))
        // Two ups return from the cards to the filter bar.
        a.press(KEYCODE_DPAD_UP, KEYCODE_DPAD_UP)
        assertEquals("My sports", a.focused?.contentDescription)
        // Three rights and OK select the NBA chip: both NBA games show, and every card is NBA.
        a.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        assertEquals(listOf(listOf("NBA, Harbor City Gulls vs Mesa Valley Suns"), listOf("NBA, Lakeshore Pines vs Harbor City Gulls")), a.rows().map { it.titles() }.take(2))
        assertTrue(a.rows().flatten().all { it.startsWith("NBA, ") })
        // The next chip, My teams, shows no rows and the follow hint while no team is followed.
        a.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        assertEquals(emptyList<List<String>>(), a.rows())
        assertTrue("Follow teams in Settings → Sports → My Teams" in a.texts())
        a.press(KEYCODE_DPAD_CENTER)
        a.press(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_CENTER)
        pick("Tomorrow")
        a.waitFor { a.rows().isNotEmpty() }
        assertTrue("Tomorrow" in a.texts())
        assertTrue("NHL, Granite Bay Foxes vs Northfield Owls" in a.rows().flatten().titles())
        assertTrue(a.rows().flatten().none { "Mesa Valley Suns" in it })
    }

    /**
     * The first live game has no remembered or guide channel, so only the network match Sports Two
     * HD is suggested. Playing it shows the game's title in the player, and Remember for NBA in
     * the menu stores its id.
     */
    @Test
    fun aGameListsItsPlaylistChannelsOnePlaysWithTheScoreAndOneIsRememberedForTheLeague() {
        val a = signedIn().openSports()
        a.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        assertEquals("sports_channels", a.screen)
        val results = a.stage.descendants().filterIsInstance<ListView>().single()
        a.waitFor { results.count > 0 }
        assertEquals(listOf("Sports Two HD"), (0 until results.count).map { (results.getItemAtPosition(it) as Pair<*, *>).let { (c, _) -> (c as Channel).name } })
        assertTrue("1 suggested channel · Select to play" in a.texts())
        a.press(KEYCODE_DPAD_CENTER)
        assertEquals("player", a.screen)
        assertEquals("202", a.chosenChannel?.id)
        assertTrue(a.texts().any { it.startsWith("Harbor City Gulls vs Mesa Valley Suns  ·  ") })
        // Back at most twice, stopping as soon as the player is left.
        repeat(2) { if (a.screen == "player") a.press(KEYCODE_BACK) }
        assertEquals("sports_channels", a.screen)
        a.waitFor { a.focused is ListView }
        // MENU on a list row opens the dialog that pick() reads.
        a.press(KEYCODE_MENU)
        pick("Remember for NBA")
        assertEquals("202", a.prefs.getString(a.sportsPreferencePrefix() + "remembered_basketball/nba", null))
        assertEquals("sports_channels", a.screen)
        a.press(KEYCODE_BACK)
        assertEquals("sports", a.screen)
    }

    /**
     * The picker lists 19 leagues with the default five selected. OK toggles off the focused first
     * one, leaving the other four in the stored set.
     */
    @Test
    fun followedLeaguesToggleInTheirPickerWhichLoadsTheFeedsLeagueBadges() {
        val a = signedIn()
        a.openSportsSetting("Followed leagues")
        assertEquals("sports_leagues", a.screen)
        val grid = a.stage.descendants().filterIsInstance<GridView>().single()
        assertEquals(19, grid.count)
        assertTrue("5 leagues selected" in a.texts())
        a.press(KEYCODE_DPAD_CENTER)
        assertTrue("4 leagues selected" in a.texts())
        assertEquals(setOf("basketball/nba", "baseball/mlb", "hockey/nhl", "soccer/eng.1"), a.prefs.getStringSet(a.sportsPreferencePrefix() + "leagues", null))
        // Up to the tabs, two rights and OK narrow the grid to basketball leagues; loading them
        // stores the feed's badge URL for 4380 but not for 4391.
        a.press(KEYCODE_DPAD_UP, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        assertEquals(listOf("NBA", "College Basketball", "WNBA"), (0 until grid.count).map { (grid.getItemAtPosition(it) as SportsLeague).name })
        a.waitFor { a.prefs.getString("league_badge_4380", "") == server.baseUrl() + "/img/league/4380.png" }
        assertEquals(null, a.prefs.getString("league_badge_4391", null))
        // Back shows the new count on the settings row, and on the scoreboard the unfollowed NFL
        // heading is gone.
        a.press(KEYCODE_BACK)
        assertTrue(a.focused?.contentDescription == "Followed leagues: 4 selected")
        a.press(KEYCODE_BACK)
        a.openSports()
        assertTrue(a.texts().containsAll(listOf("NBA", "MLB", "NHL", "Premier League")))
        assertTrue("NFL" !in a.texts())
    }

    /**
     * Searching the feed finds a team, and following it stores its tsdb id. A league pick lists
     * that league's teams sorted by name, and the scoreboard's My Teams filter then shows only the
     * followed team's games.
     */
    @Test
    fun myTeamsSearchesTheFeedFollowsATeamListsALeaguesTeamsAndFiltersTheScoreboard() {
        val a = signedIn()
        a.openSportsSetting("My Teams")
        assertEquals("sports_teams", a.screen)
        assertTrue("Search by team name or choose a league." in a.texts())
        // Reads the names in the single list on screen, whether search results, followed teams or
        // a league's teams.
        val teams = { a.stage.descendants().filterIsInstance<ListView>().single().let { l -> (0 until l.count).map { (l.getItemAtPosition(it) as FollowedSportsTeam).name } } }
        a.stage.descendants().filterIsInstance<EditText>().single().setText("gulls")
        a.waitFor { teams() == listOf("Harbor City Gulls") }
        assertTrue("+ Follow" in a.texts())
        a.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        assertTrue(a.texts().containsAll(listOf("✓ Following", "1 followed · Select a team to follow or unfollow it")))
        assertEquals(listOf("tsdb/134801"), a.mySportsTeams().map { it.id })
        // After Back and OK the list shows just the followed team, with focus on Find teams by
        // league.
        a.press(KEYCODE_BACK, KEYCODE_DPAD_CENTER)
        assertEquals(listOf("Harbor City Gulls"), teams())
        assertEquals("Find teams by league", a.focused?.contentDescription)
        a.press(KEYCODE_DPAD_CENTER)
        pick("Premier League")
        a.waitFor { teams().isNotEmpty() }
        assertEquals(listOf("Eastvale Rovers", "Kingsport City", "Northbridge FC", "Riverside United"), teams())
        // Two Backs return to home.
        a.press(KEYCODE_BACK, KEYCODE_BACK)
        assertEquals("home", a.screen)
        a.openSports()
        a.focus("My Teams", KEYCODE_DPAD_RIGHT)
        a.press(KEYCODE_DPAD_CENTER)
        assertEquals(listOf(listOf("NBA, Harbor City Gulls vs Mesa Valley Suns"), listOf("NBA, Lakeshore Pines vs Harbor City Gulls")), a.rows().map { it.titles() })
    }
}
