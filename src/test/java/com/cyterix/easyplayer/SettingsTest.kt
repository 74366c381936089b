package com.cyterix.easyplayer

import android.graphics.Color
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.widget.ListView
import android.widget.TextView
import android.preference.PreferenceManager
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.server.StandInServer
import java.io.File

/** Settings, the error log and crash capture, reached from home with the remote. */
@RunWith(RobolectricTestRunner::class)
@Config(application = VerifiedApplication::class, qualifiers = "w960dp-h540dp-land-television")
class SettingsTest {
    /**
     * Built with the test instance, and JUnit makes a new instance for each test method, so each
     * test gets its own server, which stop() shuts down.
     */
    private val server = StandInServer.start(0)

    @Before
    fun pointAtStandIn() {
        // commit() writes synchronously, so the URL is stored before any test starts the activity
        // that reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("panel_config_url", server.panelConfigUrl()).commit()
    }

    @After
    fun stop() = server.stop()

    private fun signedIn() = startActivity().signIn(server)

    /** From the login form's Demo Playlist button. */
    private fun preview() = startActivity().apply {
        // Key presses only make sense once the login form is showing, so this waits for it first.
        until("login") { screen == "login" }
        // Each step moves down only while focus is off the row of three buttons, so six is an
        // upper bound: if focus reaches that row after two presses, the other four iterations
        // press nothing.
        repeat(6) { if (focused?.contentDescription !in listOf("Refresh providers", "My Playlists", "Demo Playlist")) press(KEYCODE_DPAD_DOWN) }
        // Then right, at most three times, until Demo Playlist holds focus; OK on it must land on
        // home.
        repeat(3) { if (focused?.contentDescription != "Demo Playlist") press(KEYCODE_DPAD_RIGHT) }
        press(KEYCODE_DPAD_CENTER)
        assertEquals("home", screen)
    }

    /**
     * From home, two downs reach the row holding Settings, then right until it is focused, at most
     * four presses.
     */
    private fun NNActivity.openSettings() {
        press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN)
        repeat(4) { if (focused?.contentDescription != "Settings") press(KEYCODE_DPAD_RIGHT) }
        press(KEYCODE_DPAD_CENTER)
        assertEquals("settings", screen)
    }

    /** In settings: the sidebar entry of section, down its rows to key, then OK. */
    private fun NNActivity.openRow(section: String, key: String) {
        // A focused view with a tag is a row in the right-hand pane, so one left returns to the
        // sidebar before the sidebar walk.
        if (focused?.tag != null) press(KEYCODE_DPAD_LEFT)
        // Seven ups pin focus to the top of the sidebar from any entry, so the downs that follow
        // count from a known start.
        repeat(7) { press(KEYCODE_DPAD_UP) }
        repeat(7) { if (focused?.contentDescription != section) press(KEYCODE_DPAD_DOWN) }
        // Right moves into the section's rows; up to 25 downs stop on the row whose tag is key,
        // and the assertion fails the test if the section has no such row.
        press(KEYCODE_DPAD_RIGHT)
        repeat(25) { if (focused?.tag != key) press(KEYCODE_DPAD_DOWN) }
        assertEquals(key, focused?.tag)
        press(KEYCODE_DPAD_CENTER)
    }

    /** Picks the row reading text in the menu that opened. */
    private fun choose(text: String) {
        // single() fails unless the dialog holds exactly one ListView.
        val list = ShadowDialog.getLatestDialog().window!!.decorView.descendants().filterIsInstance<ListView>().single()
        // first throws when no row reads text, so a misspelt choice fails here instead of clicking
        // a wrong row.
        val at = (0 until list.count).first { list.getItemAtPosition(it) == text }
        list.performItemClick(null, at, 0)
        // Idling the main looper runs what the click posted, so the preference and row caption
        // have changed before the caller checks them.
        ShadowLooper.idleMainLooper()
    }

    /**
     * Settings rows carry their current value in this description, e.g. "Update interval: Every 12
     * hours".
     */
    private val NNActivity.row get() = focused?.contentDescription?.toString()
    private val NNActivity.texts get() = stage.descendants().filterIsInstance<TextView>().map { it.text.toString() }
    private val NNActivity.entries get() = stage.descendants().filterIsInstance<ListView>().single()

    /** Down the error log's list to the first entry that matches, then OK. */
    private fun NNActivity.openEntry(match: (DiagnosticEntry) -> Boolean) {
        // One down enters the list when focus is still on the buttons above it; then down while
        // the selected entry fails match, at most ten times, and the screen check catches an entry
        // that never matched.
        if (focused !is ListView) press(KEYCODE_DPAD_DOWN)
        repeat(10) { if (!match(entries.selectedItem as DiagnosticEntry)) press(KEYCODE_DPAD_DOWN) }
        press(KEYCODE_DPAD_CENTER)
        assertEquals("error_log_detail", screen)
    }

    /**
     * Opens one row in each sidebar section and checks its effect: a stored preference, a changed
     * caption, a sub-screen that Back returns from, or an app-wide value.
     */
    @Test
    fun everySectionsRowsChangeWhatTheySay() {
        val a = signedIn()
        // The Sports section must be in the list below, so this waits for the panel config first.
        until("the panel config") { a.sportsAvailable() }
        a.openSettings()
        assertTrue(a.stage.descendants().mapNotNull { it.contentDescription }.containsAll(
            listOf("Account & Playlists", "Playback", "Appearance", "Multiview", "Remote buttons", "Sports", "App")))
        a.openRow("Account & Playlists", "update_interval"); choose("Every 12 hours")
        assertEquals(12, a.prefs.getInt("content_update_hours", 0))
        assertEquals("Update interval: Every 12 hours", a.row)
        a.openRow("Account & Playlists", "account_details")
        assertEquals("account", a.screen)
        a.press(KEYCODE_BACK)
        // Back from a sub-screen returns to settings with focus on the row that opened it.
        assertEquals("settings" to "account_details", a.screen to a.focused?.tag)
        a.openRow("Account & Playlists", "playlist")
        assertEquals("playlists", a.screen)
        a.press(KEYCODE_BACK)
        a.openRow("Account & Playlists", "category_visibility")
        assertEquals("category_visibility", a.screen)
        a.press(KEYCODE_BACK)
        a.openRow("Playback", "hls"); choose("HLS")
        assertEquals(true to "Live stream format: HLS", a.prefs.getBoolean("hls", false) to a.row)
        a.openRow("Playback", "reconnect"); choose("5x")
        assertEquals(5 to "Reconnect attempts: 5x", a.reconnectAttempts() to a.row)
        a.openRow("Playback", "show_all_channels")
        assertEquals("Show All Channels: On", a.row)
        a.openRow("Appearance", "accent"); choose("Mint")
        assertEquals(Color.rgb(82, 219, 200), a.accent)
        a.openRow("Appearance", "guide_text_size_channel"); choose("Extra large")
        assertEquals(3, a.guideTextChoice(GuideTextSize.CHANNEL))
        a.openRow("Multiview", "multi_count"); choose("4 screens")
        assertEquals(4, a.prefs.getInt("multi_count", 0))
        a.openRow("Remote buttons", "remote_red"); choose(remoteActionNames.last())
        assertEquals(remoteActions.last(), a.prefs.getString("remote_red", ""))
        a.openRow("Sports", "sports_leagues")
        assertEquals("sports_leagues", a.screen)
        a.press(KEYCODE_BACK)
        // A file placed in the cache directory, which the cache row must delete.
        val cached = File(a.cacheDir, "poster.png").apply { writeText("x") }
        a.openRow("App", "cache")
        assertFalse(cached.exists())
        assertTrue(a.stage.descendants().any { it.contentDescription == "App version: 1.0" })
        a.openRow("App", "check_app_updates")
        until("the update check") { ShadowToast.getTextOfLatestToast() == "No updates available." }
        // Read before toggling, so the check holds whichever value the log started with.
        val detailed = ErrorLog.detailed
        a.openRow("App", "detailed_log")
        assertEquals(!detailed, ErrorLog.detailed)
        a.press(KEYCODE_BACK)
        assertEquals("home", a.screen)
    }

    /**
     * In preview mode the first OK on the demo row gives Live TV only, which empties the vod and
     * series catalogues while live keeps entries; a second OK brings vod back.
     */
    @Test
    fun previewPlaylistCanBeLiveTvOnly() {
        val a = preview()
        a.openSettings()
        a.openRow("Account & Playlists", "demo")
        assertEquals("Preview playlist: Live TV only", a.row)
        assertTrue(a.dataCatalog("vod").isEmpty() && a.dataCatalog("series").isEmpty() && a.dataCatalog("live").isNotEmpty())
        a.press(KEYCODE_DPAD_CENTER)
        assertEquals("Preview playlist: All content", a.row)
        assertTrue(a.dataCatalog("vod").isNotEmpty())
    }

    /**
     * Saves a report, records an issue until it is stopped, opens that entry's detail, then clears
     * the log; each step waits on visible text because the work finishes after the key press
     * returns.
     */
    @Test
    fun errorLogSavesRecordsShowsAndClears() {
        val a = preview()
        a.openSettings()
        a.openRow("App", "error_log")
        until("the list") { "Loading…" !in a.texts }
        // Up until Save report is focused, at most twelve presses from wherever focus landed.
        repeat(12) { if (a.focused?.contentDescription != "Save report") a.press(KEYCODE_DPAD_UP) }
        a.press(KEYCODE_DPAD_CENTER)
        until("the saved report") { "Report saved on this device" in a.texts }
        assertTrue((0 until a.entries.count).any { (a.entries.getItemAtPosition(it) as DiagnosticEntry).title == "Saved diagnostic report" })
        // Down moves to the next button, and OK starts a recording; the focused tile's caption
        // becomes Stop & save while issueRecorder is active.
        a.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        val recording = a.focused as NNTile
        until("the recording") { recording.caption == "Stop & save" && a.issueRecorder.active }
        // OK on the same tile stops and saves the recording.
        a.press(KEYCODE_DPAD_CENTER)
        until("the issue report") { "Issue report saved" in a.texts }
        assertFalse(a.issueRecorder.active)
        a.openEntry { it.title == "Issue recording" }
        assertTrue(a.texts.any { it.contains("REPORT · Issue recording") && it.contains("Stopped by user") && it.contains("KEY LATENCY") })
        a.press(KEYCODE_BACK)
        // Back reloads the list, and the selection must stay on the entry that was opened.
        until("the list again") { a.screen == "error_log" && a.entries.count > 0 }
        assertEquals("Issue recording", (a.entries.selectedItem as DiagnosticEntry).title)
        // Up until focus leaves the list, then one more up and a right reach Clear log.
        repeat(12) { if (a.focused is ListView) a.press(KEYCODE_DPAD_UP) }
        a.press(KEYCODE_DPAD_UP, KEYCODE_DPAD_RIGHT)
        assertEquals("Clear log", a.focused?.contentDescription)
        a.press(KEYCODE_DPAD_CENTER)
        until("the empty log") { "Error log cleared" in a.texts }
        assertEquals(0, a.entries.count)
        a.press(KEYCODE_BACK)
        assertEquals("settings" to "error_log", a.screen to a.focused?.tag)
    }

    @Test
    fun aPanelThatAnswersNothingShowsInTheErrorLog() {
        // A server started and stopped at once, so its panel config URL gets no answer, and the
        // app must log that as an ERROR entry.
        val silent = StandInServer.start(0).apply { stop() }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("panel_config_url", silent.panelConfigUrl()).commit()
        val a = preview()
        a.openSettings()
        a.openRow("App", "error_log")
        until("the failure") { "Loading…" !in a.texts && a.focused is ListView }
        a.openEntry { it.title == "Panel config could not be loaded" }
        assertTrue(a.texts.any { it.contains("ERROR · Panel config could not be loaded") })
    }

    @Test
    fun anUncaughtCrashShowsInTheErrorLog() {
        // Throws on a named thread that has no handler of its own; join() makes the thread finish
        // before the activity starts, and the CRASH entry must name both the thread and the
        // exception.
        Thread({ throw IllegalStateException("Guide cell had no programme") }, "guide-loader").apply { start(); join() }
        val a = preview()
        a.openSettings()
        a.openRow("App", "error_log")
        until("the crash") { "Loading…" !in a.texts && a.focused is ListView }
        a.openEntry { it.kind == DiagnosticKind.CRASH }
        val detail = a.texts.single { it.contains("CRASH · Unhandled error") }
        assertTrue(detail.contains("Thread: guide-loader") && detail.contains("IllegalStateException: Guide cell had no programme"))
    }
}
