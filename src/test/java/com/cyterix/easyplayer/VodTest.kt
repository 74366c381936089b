/*
 * Drives NNActivity end to end by key presses against a StandInServer started anew for each test.
 * signedIn signs in, waits for home and seeds the VOD progress preference. Each test then walks
 * from home into the library, details, episodes or search screens and asserts on visible texts and
 * adapter rows. Loading is asynchronous, so every step that depends on it goes through waitFor,
 * which advances the Robolectric main looper until a condition holds.
 */
package com.cyterix.easyplayer

import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.widget.AdapterView
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.server.StandInServer
import java.util.concurrent.TimeUnit

/** Movies, series, details, episodes and search, from home, on the stand-in provider. */
@RunWith(RobolectricTestRunner::class)
@Config(application = VerifiedApplication::class, qualifiers = "w960dp-h540dp-land-television")
class VodTest {
    private lateinit var server: StandInServer

    @Before fun start() { server = StandInServer.start(0) }

    @After fun stop() = server.stop()

    /**
     * progress is a JSON array of bookmarks with type, id, series, position and duration, all in
     * milliseconds. The default "[]" means nothing has been watched.
     */
    private fun signedIn(progress: String = "[]"): NNActivity = startActivity().apply {
        signInAndSave(Provider("standin", "Stand-in", server.baseUrl()), "demo", "demo1234")
        waitFor { screen == "home" && account != null }
        // The key includes the account's key(), so progress can only be written after sign-in.
        // commit() writes synchronously, so the screens opened next can read it.
        prefs.edit().putString("vod_progress_v1_${key()}", progress).commit()
    }

    /**
     * Runs up to 300 rounds of 50 ms looper time plus a 20 ms sleep. On timeout it fails with the
     * current screen and every visible text, which is what to read when a flow stalls.
     */
    private fun NNActivity.waitFor(what: () -> Boolean) {
        repeat(300) {
            if (what()) return
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
        fail("Timed out on $screen: ${texts()}")
    }

    private fun NNActivity.texts() = stage.descendants().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    private inline fun <reified T> NNActivity.views() = stage.descendants().filterIsInstance<T>()

    /**
     * A row is a Channel's name, a SearchHit's title, or else the item's toString. The toString
     * case is how menu rows such as "All Movies  ·  5" are compared.
     */
    private fun AdapterView<*>.rows() = (0 until count).map { adapter.getItem(it).let { item -> (item as? Channel)?.name ?: (item as? SearchHit)?.title ?: item.toString() } }

    @Test
    fun moviesLibraryGroupsFiltersSortsSearchesAndLoadsPosters() {
        val activity = signedIn()
        activity.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        assertEquals("library", activity.screen)
        val (menu, grid) = activity.views<ListView>().first() to activity.views<GridView>().single()
        activity.waitFor { grid.count == 5 }
        // Menu rows show their count after two spaces, a middle dot and two spaces. The grid
        // starts on All Movies (5).
        assertEquals(listOf("All Movies  ·  5", "Recently Added  ·  3", "Continue Watching  ·  0", "Favorites  ·  0", "Action  ·  3", "Drama  ·  2"), menu.rows())
        activity.press(KEYCODE_DPAD_DOWN)
        activity.waitFor { grid.count == 3 }
        assertEquals(listOf("Paper Lanterns", "Night Runner", "Cold Front"), grid.rows())
        // The preview is the ImageView placed directly on stage, not one inside the grid. It gets
        // a drawable only once the poster has loaded.
        val preview = activity.views<ImageView>().first { it.parent == activity.stage }
        activity.waitFor { preview.drawable != null }
        assertTrue(activity.texts().containsAll(listOf("Recently Added · 3", "Paper Lanterns", "Drama")))
        // Three DOWNs go from Recently Added (row 1) to Action (row 4).
        activity.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN)
        activity.waitFor { grid.rows() == listOf("Night Runner", "Steel Horizon", "Cold Front") }
        // Focus goes into the grid, up a row and right to the control that opens the sort dialog.
        // Item 1 of that dialog yields alphabetical order, and the grid is then looked up afresh.
        activity.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_UP, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        ShadowDialog.getLatestDialog().window!!.decorView.descendants().filterIsInstance<ListView>().single().performItemClick(null, 1, 1)
        val sorted = activity.views<GridView>().single()
        activity.waitFor { sorted.rows() == listOf("Cold Front", "Night Runner", "Steel Horizon") }
        // The second EditText filters as soon as text is set, with no wait. "fro col" keeps Cold
        // Front because each word begins a title word.
        activity.views<EditText>()[1].setText("fro col")
        assertEquals(listOf("Cold Front"), sorted.rows())
    }

    @Test
    fun movieDetailsShowInfoResumeFavoriteAndPlay() {
        // Seeds a bookmark for movie 2001 at 600 000 ms, which details shows as 10:00.
        val activity = signedIn("""[{"type":"movie","id":"2001","series":"","position":600000,"duration":6600000}]""")
        activity.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        activity.waitFor { activity.views<GridView>().single().count == 5 }
        activity.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        assertEquals("details", activity.screen)
        activity.waitFor { "A courier carries a package everybody wants." in activity.texts() }
        assertTrue(activity.texts().containsAll(listOf("Night Runner", "Cast · Ana Vale", "Start over", "Resume · 10:00", "☆  Add to Favorites")))
        // Toggling the favourite button flips its label and stores 2001 under "vod". LEFT then
        // moves to the button before it, which starts the player.
        activity.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        assertTrue("★  Remove Favorite" in activity.texts())
        assertTrue(activity.favorite(Channel("2001", "Night Runner", "10"), "vod"))
        activity.press(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_CENTER)
        assertEquals("player", activity.screen)
        activity.press(KEYCODE_BACK)
        assertEquals("details", activity.screen)
    }

    @Test
    fun seriesEpisodesSwitchSeasonAndOfferTheResumePrompt() {
        val activity = signedIn("""[{"type":"series","id":"30201","series":"301","position":125000,"duration":2700000}]""")
        activity.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        activity.waitFor { activity.views<GridView>().single().count == 2 }
        activity.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        activity.waitFor { "2 seasons · 5 episodes" in activity.texts() }
        assertTrue("Resume · S2 E1" in activity.texts())
        activity.press(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_CENTER)
        assertEquals("episodes", activity.screen)
        // The first ListView holds the seasons and the second holds the chosen season's episodes.
        val (seasons, episodes) = activity.views<ListView>()
        assertEquals(listOf("Season 1  ·  3", "Season 2  ·  2"), seasons.rows())
        assertEquals(listOf("1. Pilot", "2. Low Tide", "3. The Keeper"), episodes.rows())
        activity.press(KEYCODE_DPAD_DOWN)
        assertTrue("Season 2 · Harbour Lights · 2 episodes" in activity.texts())
        assertEquals(listOf(false, true), (0..1).map { seasons.getChildAt(it).tag })
        // An episode with a bookmark gets a second line with its resume time (125 000 ms is 2:05).
        assertEquals(listOf("1. New Beam\nResume · 2:05", "2. Fog"), episodes.rows())
        activity.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        // CENTER on a bookmarked episode opens a two-option prompt instead of playing, with the
        // check mark on Resume.
        val prompt = ShadowDialog.getLatestDialog().window!!.decorView.descendants().filterIsInstance<ListView>().single()
        assertEquals(listOf("✓   Resume · 2:05", "     Play from beginning"), (0 until prompt.count).map { (prompt.adapter.getView(it, null, prompt) as TextView).text.toString() })
        prompt.performItemClick(null, 0, 0)
        ShadowLooper.idleMainLooper()
        assertEquals("player", activity.screen)
        activity.press(KEYCODE_BACK)
        assertEquals("episodes", activity.screen)
        assertTrue("Season 2 · Harbour Lights · 2 episodes" in activity.texts())
    }

    @Test
    fun searchRanksCatalogsFiltersByTabOpensHitsAndBackRestoresTheSearch() {
        val activity = signedIn()
        activity.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        assertEquals("search", activity.screen)
        val input = activity.views<EditText>().single()
        val results = activity.views<ListView>().single()
        input.setText("harbour")
        input.setSelection(7)
        activity.waitFor { results.count == 2 }
        // Harbour Lights comes first because "harbour" is a prefix of it (rank 1), whereas it only
        // sits inside The Last Harbour (rank 2).
        assertEquals(listOf("Harbour Lights", "The Last Harbour"), results.rows())
        assertTrue("2 matches" in activity.texts())
        activity.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        activity.waitFor { results.count == 1 }
        activity.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        assertEquals("details", activity.screen)
        activity.waitFor { "A town faces the closure of its port." in activity.texts() }
        activity.press(KEYCODE_BACK)
        assertEquals("search", activity.screen)
        // The ListView is looked up again after returning and polled until it is refilled and
        // focused.
        val back = activity.views<ListView>().single()
        activity.waitFor { back.count == 1 && back.hasFocus() }
        assertEquals("harbour", activity.views<EditText>().single().text.toString())
        assertTrue(activity.views<TextView>().first { it.text == "Movies" }.isSelected)
        activity.press(KEYCODE_DPAD_UP, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT)
        activity.views<EditText>().single().apply { setText("weather"); setSelection(7) }
        activity.press(KEYCODE_DPAD_CENTER)
        // A hit from this tab must carry a programme, and opening it goes straight to the player.
        activity.waitFor { back.count == 1 && (back.adapter.getItem(0) as SearchHit).programme != null }
        activity.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        assertEquals("player", activity.screen)
    }
}
