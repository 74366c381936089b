package com.cyterix.easyplayer

import android.preference.PreferenceManager
import android.view.KeyEvent
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_MENU
import android.widget.ListView
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.server.StandInServer
import java.util.concurrent.TimeUnit

/** Multiview and recordings, from home, on the stand-in provider and its panel config. */
@RunWith(RobolectricTestRunner::class)
@Config(application = VerifiedApplication::class, qualifiers = "w960dp-h540dp-land-television")
class MultiviewTest {
    // The panes and recordings here need the stand-in's live stream to end.
    @Suppress("UNCHECKED_CAST")
    private val server = StandInServer.start(0).apply { (data()["media"] as MutableMap<String, Any>)["live_endless"] = false }

    /**
     * Clearing active matters because start() refuses a new run while one is registered, so a test
     * that ends mid-recording would otherwise block later ones.
     */
    @After fun stop() { RecordingService.active = null; server.stop() }

    private fun signedIn(): NNActivity {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("panel_config_url", server.panelConfigUrl()).commit()
        return startActivity().apply {
            // Sign-in waits for recordingEnabled, which the guide's Record option in the second
            // test relies on.
            until("panel config") { recordingEnabled }
            signIn(server)
        }
    }

    /**
     * Thirty steps of 20 ms move the main looper's clock 600 ms in total, letting delayed focus
     * and layout work run.
     */
    private fun settle() = repeat(30) { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS) }

    /**
     * Holds OK for a simulated second of looper time between down and up, so the activity sees a
     * long press rather than a click; choose then reads the options dialog it opens.
     */
    private fun NNActivity.longOk() {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KEYCODE_DPAD_CENTER))
        ShadowLooper.idleMainLooper(1_000, TimeUnit.MILLISECONDS)
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KEYCODE_DPAD_CENTER))
        ShadowLooper.idleMainLooper()
    }

    private fun dialogLists() = ShadowDialog.getLatestDialog().window!!.decorView.descendants().filterIsInstance<ListView>()
    /**
     * A row reads as a SheetAction's title, a Category's name, or toString for any other item, so
     * tests can match rows by their visible text.
     */
    private fun ListView.items() = (0 until count).map { getItemAtPosition(it).let { item -> (item as? SheetAction)?.title ?: (item as? Category)?.name ?: item.toString() } }
    /** Picks the row of the latest dialog's last list that reads text. */
    private fun choose(text: String) = dialogLists().last().let { it.performItemClick(null, it.items().indexOf(text), 0); ShadowLooper.idleMainLooper() }
    /**
     * The PlayerView children of the video layer, used to check that each pane's player is
     * attached and, after Back, that none are left.
     */
    private val NNActivity.videos get() = (0 until ui.videoLayer.childCount).map { ui.videoLayer.getChildAt(it) }.filterIsInstance<PlayerView>()
    private val ExoPlayer.url get() = currentMediaItem?.localConfiguration?.uri.toString()
    /**
     * Pane captions are found by their "multi-channel" tag and read like "1 · Add channel" until a
     * channel is picked.
     */
    private fun NNActivity.paneTitles() = stage.descendants().filter { it.tag == "multi-channel" }.map { (it as TextView).text.toString() }

    /** In the picker of a pane: the News category, then its channel at position. */
    private fun NNActivity.pickNews(position: Int) {
        // The picker is ready once the latest dialog shows two lists, categories then channels;
        // clicking News refills the channel list, so position counts within News.
        until("channel picker") { ShadowDialog.getLatestDialog()?.isShowing == true && dialogLists().size == 2 }
        val (categories, channels) = dialogLists()
        assertEquals("★ Favorites", categories.items().first())
        categories.performItemClick(null, categories.items().indexOf("News"), 0)
        channels.performItemClick(null, position, 0)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun multiviewPlaysAPanePerChannelAudioFollowsFocusPanesMoveAndLeavingReleasesThePlayers() {
        val a = signedIn()
        // Down, then three Rights, moves focus from Live TV to the Multiview tile.
        a.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT)
        assertEquals("Multiview", a.focused?.contentDescription)
        a.press(KEYCODE_DPAD_CENTER)
        assertEquals("multi_layout", a.screen)
        // These keys pick a layout, and the next assertion shows that it saved multi_count 3.
        a.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        assertEquals("multi", a.screen)
        assertEquals(3, a.prefs.getInt("multi_count", 0))
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("1 · Add channel", "2 · Add channel", "3 · Add channel"), a.paneTitles())
        a.press(KEYCODE_DPAD_CENTER)
        a.pickNews(0)
        a.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        a.pickNews(1)
        assertEquals(listOf("1 · News One", "2 · World News 24", "3 · Add channel"), a.paneTitles())
        // multiPlayers is in pane order, so destructuring gives the players of panes 1 and 2.
        val (news, world) = a.multiPlayers
        assertEquals(server.baseUrl() + "/live/demo/demo1234/101.ts", news.url)
        assertEquals(server.baseUrl() + "/live/demo/demo1234/102.ts", world.url)
        assertEquals(listOf(news, world), a.videos.map { it.player })
        // The stand-in's live stream is short: once it has played, each pane shows its reconnect status.
        until("both streams played") { a.stage.descendants().count { it is TextView && it.isShown && it.text.startsWith("Reconnecting · attempt") } == 2 }
        // The newly chosen pane has the sound; focus moves it back to the first one.
        assertEquals(0f to 1f, news.volume to world.volume)
        a.press(KEYCODE_DPAD_LEFT)
        assertEquals(1f to 0f, news.volume to world.volume)
        // Moving the first screen to the second swaps the streams without restarting them.
        a.longOk()
        choose("Move screen")
        a.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("1 · World News 24", "2 · News One", "3 · Add channel"), a.paneTitles())
        // The set is unchanged: the move swaps the panes but keeps both player objects.
        assertEquals(setOf(news, world), a.multiPlayers.toSet())
        assertEquals(0f to 1f, world.volume to news.volume)
        a.press(KEYCODE_BACK)
        assertEquals("home", a.screen)
        assertTrue(a.multiPlayers.isEmpty() && a.videos.isEmpty())
        // After Back, both released players report STATE_IDLE.
        assertEquals(Player.STATE_IDLE to Player.STATE_IDLE, news.playbackState to world.playbackState)
    }

    /** From the guide's channel options: Record for choice, then Open Recordings while it runs. */
    private fun NNActivity.record(choice: String) {
        press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        // The guide is ready once a focusable GuideGridView holds the row tagged for stream 101,
        // the News One channel that is recorded.
        until("guide rows") { screen == "guide" && stage.descendants().any { it is GuideGridView && it.isFocusable && it.descendants().any { row -> row.tag == "guide-row:101" } } }
        settle()
        press(KEYCODE_DPAD_RIGHT); settle()
        press(KEYCODE_MENU)
        choose("Record")
        choose(choice)
        assertEquals("Recording started. Open Recordings to stop and save.", ShadowToast.getTextOfLatestToast())
        // Opening Record again while the run is active offers Open Recordings, which leads to the
        // recordings screen.
        press(KEYCODE_MENU)
        choose("Record")
        choose("Open Recordings")
        assertEquals("recordings", screen)
    }

    /** What Android does with the service start: runs it, here until its writer is done. */
    private fun runRecordingService() {
        // Robolectric records the intent that start() sent but does not run the service, so the
        // test takes that intent from the application's shadow.
        val start = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        // startCommand runs onStartCommand, which starts the writer thread; the writer clears
        // active once record() returns, and that is the signal until waits for.
        Robolectric.buildService(RecordingService::class.java, start).create().startCommand(0, 1)
        until("recording written") { RecordingService.active == null }
        // The screen polls the service every 750 ms.
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS)
    }

    @Test
    fun recordingsAreStoppedAndSavedOrLeftPartialThenPlayedAndDeleted() {
        val a = signedIn()
        val shown = { a.stage.descendants().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() } }
        a.record("30 minutes")
        // active is the run that start() registered; it stays set until the writer thread
        // finishes.
        val run = RecordingService.active!!
        assertEquals("News One" to server.baseUrl() + "/live/demo/demo1234/101.ts", run.title to run.url)
        assertTrue("●  Recording News One · 0 min" in shown())
        // Stop and save only sets the run's stopping flag; nothing is written until
        // runRecordingService runs the writer.
        a.stage.descendants().single { it.contentDescription == "Stop and save" && it.isShown }.performClick()
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS)
        assertTrue("Saving News One…" in shown())
        runRecordingService()
        val folder = recordingDirectory(a, accountIdentity(a.account!!))
        // The saved file is the run's fileName plus .ts, in the folder named by the account's
        // identity.
        val saved = folder.resolve(run.fileName + ".ts")
        // Stopped before any data came, it keeps the first aligned packets.
        assertEquals(RecordingPolicy.PROBE_SIZE.toLong() to 0x47.toByte(), saved.length() to saved.readBytes().first())
        until("saved one listed") { a.stage.descendants().filterIsInstance<ListView>().single().count == 1 }
        assertTrue("Saved News One." in shown())
        // The second one runs until the stand-in's stream ends early: its file stays partial.
        a.press(KEYCODE_BACK)
        a.record("1 hour")
        runRecordingService()
        val rows = a.stage.descendants().filterIsInstance<ListView>().single()
        until("both listed") { rows.count == 2 }
        val partial = folder.listFiles()!!.single { it.extension == "part" }
        val kb = ((server.data()["media"] as Map<*, *>)["live_kb"] as Number).toLong()
        // The expected length rounds the stream down to whole 188-byte packets; for example, 100
        // KB is 102400 bytes, which holds 544 packets, or 102272 bytes.
        assertEquals(kb * 1024 / 188 * 188, partial.length())
        // The partial recording is listed first and the saved one second, which is why position 1
        // is played and position 0 is deleted.
        assertEquals(listOf(true, false), rows.items().map { it.endsWith(" · Partial") })
        assertTrue(rows.items().all { it.startsWith("News One\n") })
        assertTrue(shown().any { it.startsWith("Recording failed: News One") })
        // The saved one plays full screen, and Back returns to the list; the partial one is deleted.
        rows.performItemClick(null, 1, 0)
        choose("Play recording")
        // The recording plays in the full-screen player with fullType "recording", from the saved
        // file's file URI.
        assertEquals("player" to "recording", a.screen to a.fullType)
        assertEquals(android.net.Uri.fromFile(saved).toString(), a.player!!.url)
        a.press(KEYCODE_BACK)
        assertEquals("recordings", a.screen)
        val list = a.stage.descendants().filterIsInstance<ListView>().single()
        until("list") { list.count == 2 }
        list.performItemClick(null, 0, 0)
        choose("Delete recording")
        // Delete is chosen twice: once in the options sheet and once to confirm in the dialog that
        // follows.
        choose("Delete recording")
        until("deleted") { list.count == 1 }
        assertFalse(partial.exists())
        // Only the saved .ts file remains in the folder after the partial one is deleted.
        assertEquals(listOf(saved.name), folder.list()!!.toList())
    }
}
