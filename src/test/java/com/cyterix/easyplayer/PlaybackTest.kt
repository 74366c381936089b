package com.cyterix.easyplayer

import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_CHANNEL_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_MENU
import android.view.KeyEvent.KEYCODE_PROG_GREEN
import android.view.TextureView
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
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

/** The full-screen player and its parts, reached from the app's screens on the stand-in provider. */
@RunWith(RobolectricTestRunner::class)
@Config(application = VerifiedApplication::class, qualifiers = "w960dp-h540dp-land-television")
class PlaybackTest {
    private lateinit var server: StandInServer

    @Suppress("UNCHECKED_CAST")
    private val media get() = server.data()["media"] as MutableMap<String, Any>

    @Before fun start() {
        server = StandInServer.start(0)
        media["live_endless"] = true
    }

    @After fun stop() = server.stop()

    private fun signedIn(progress: String = "[]") = startActivity().apply {
        signInAndSave(Provider("standin", "Stand-in", server.baseUrl()), "demo", "demo1234")
        waitFor { screen == "home" && account != null }
        prefs.edit().putString("vod_progress_v1_${key()}", progress).commit()
    }

    /** Idles until what holds; the clock moves only by step, so timers (reconnects) fire only when asked. */
    private fun NNActivity.waitFor(step: Long = 0L, what: () -> Boolean) {
        repeat(300) {
            if (what()) return
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
        fail("Timed out on $screen: ${texts()}")
    }

    private fun NNActivity.texts() = (stage.descendants() + ui.videoLayer.descendants())
        .filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    private val NNActivity.playing get() = player?.currentMediaItem?.localConfiguration?.uri?.path.orEmpty()

    private fun NNActivity.ready() = player?.playbackState == Player.STATE_READY

    /** Picks the row holding text in the newest dialog (side sheet, menu or catch-up list). */
    private fun choose(text: String) {
        val list = ShadowDialog.getLatestDialog().window!!.decorView.descendants().filterIsInstance<ListView>().first { it.count > 0 }
        val row = (0 until list.count).first { i ->
            list.adapter.getView(i, null, list).descendants().filterIsInstance<TextView>().any { text in it.text }
        }
        list.performItemClick(list.adapter.getView(row, null, list), row, row.toLong())
        ShadowLooper.idleMainLooper()
    }

    /** Home, Live TV, and the channel rows focused. */
    private fun NNActivity.liveTv() {
        prefs.edit().putInt("reconnect_attempts", 10).commit()
        press(KEYCODE_DPAD_CENTER)
        waitFor { screen == "live" && (focused as? ListView)?.adapter is ChannelAdapter }
    }

    /** OK on the focused channel of Live TV starts its preview. */
    private fun NNActivity.livePreview(): Channel {
        liveTv()
        press(KEYCODE_DPAD_CENTER)
        waitFor { ready() }
        return chosenChannel!!
    }

    @Test
    fun liveChannelMovesFromThePreviewToFullScreenAndBackReturnsToLiveTv() {
        val activity = signedIn()
        val channel = activity.livePreview()
        val preview = activity.player
        assertEquals("/live/demo/demo1234/${channel.id}.ts", activity.playing)
        activity.press(KEYCODE_DPAD_CENTER)
        assertEquals("player", activity.screen)
        assertSame(preview, activity.player)
        val video = activity.primaryVideo!!
        assertTrue(video.parent is LiveVideoHost && video.videoSurfaceView is TextureView)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, video.resizeMode)
        activity.waitFor(50) { activity.saved(true).any { it.optString("id") == channel.id } }
        // A live stream that ends is reconnected, and the status goes once it plays again.
        media["live_endless"] = false
        activity.waitFor { "Reconnecting · attempt 1 of 10" in activity.texts() }
        media["live_endless"] = true
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        activity.waitFor { activity.ready() && activity.texts().none { it.startsWith("Reconnecting") } }
        // Frames that stop while the stream plays: the output is rebuilt once, then the stream reconnects.
        activity.player!!.setVideoFrameMetadataListener { _, _, _, _ -> }
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS)
        assertNotSame(video, activity.primaryVideo)
        assertSame(activity.player, activity.primaryVideo!!.player)
        activity.waitFor(1_000) { "Reconnecting · attempt 1 of 10" in activity.texts() }
        activity.press(KEYCODE_BACK)
        assertEquals("live", activity.screen)
        activity.waitFor { activity.ready() }
        assertNotSame(preview, activity.player)
        assertEquals(channel.id, activity.chosenChannel?.id)
    }

    @Test
    fun remoteKeysZapChannelsAndTheChannelListTunesTheChosenRow() {
        val activity = signedIn()
        activity.prefs.edit().putBoolean("hls", true).commit()
        val first = activity.livePreview()
        activity.press(KEYCODE_DPAD_CENTER)
        assertEquals("/live/demo/demo1234/${first.id}.m3u8", activity.playing)
        val channels = activity.surfChannels()
        val second = channels[(channels.indexOfFirst { it.id == first.id } + 1) % channels.size]
        activity.press(KEYCODE_DPAD_DOWN)
        assertEquals(second.id, activity.chosenChannel?.id)
        assertEquals("/live/demo/demo1234/${second.id}.m3u8", activity.playing)
        assertTrue(activity.texts().containsAll(listOf(second.name, "LIVE")))
        activity.press(KEYCODE_CHANNEL_DOWN)
        assertEquals(first.id, activity.chosenChannel?.id)
        activity.press(KEYCODE_DPAD_LEFT)
        assertTrue(activity.remoteChannelOverlay != null && "${channels.size} channels" in activity.texts())
        activity.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        assertNull(activity.remoteChannelOverlay)
        assertEquals(second.id, activity.chosenChannel?.id)
        activity.press(KEYCODE_PROG_GREEN, KEYCODE_BACK)
        assertNull(activity.remoteChannelOverlay)
        assertEquals("player", activity.screen)
        activity.press(KEYCODE_BACK)
        assertEquals("live", activity.screen)
        // The preview resumes the channel that played last, not the one it started with.
        activity.waitFor { activity.ready() }
        assertEquals("/live/demo/demo1234/${second.id}.m3u8", activity.playing)
    }

    @Test
    fun menuOpensThePlayerOptionsInOrderAndChoosesTheSecondAudioTrack() {
        val activity = signedIn()
        assertEquals("News One", activity.livePreview().name)
        activity.recordingEnabled = true
        activity.press(KEYCODE_DPAD_CENTER, KEYCODE_MENU)
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView.descendants().filterIsInstance<ListView>().single()
        val titles = (0 until sheet.count).map { (sheet.getItemAtPosition(it) as SheetAction).title }
        assertEquals(listOf("Audio track", "Subtitles", "Picture size", "Reconnect stream", "Record", "Stream information"), titles)
        choose("Audio track")
        choose("Spanish")
        val audio = activity.player!!.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
        assertEquals(listOf(false, true), audio.map { it.isTrackSelected(0) })
    }

    @Test
    fun controlsChooseCaptionsAndPictureSizingAndBackHidesThemFirst() {
        val activity = signedIn()
        val channel = activity.livePreview()
        activity.press(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER)
        assertEquals(View.VISIBLE, activity.controls?.visibility)
        assertEquals("Channel list", activity.focused?.contentDescription)
        activity.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT)
        assertEquals("Captions · Off", activity.focused?.contentDescription)
        activity.waitFor { activity.ready() }
        activity.press(KEYCODE_DPAD_CENTER)
        choose("CC1")
        assertTrue(activity.prefs.getString(activity.captionKey(channel, "live"), "")!!.endsWith("#0"))
        val text = activity.player!!.currentTracks.groups.first { it.type == C.TRACK_TYPE_TEXT }
        assertTrue(text.isTrackSelected(0))
        activity.waitFor { activity.focused?.contentDescription == "Channel list" }
        activity.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT)
        assertEquals("Picture sizing · Fit", activity.focused?.contentDescription)
        activity.press(KEYCODE_DPAD_CENTER)
        choose("Zoom")
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, activity.primaryVideo!!.resizeMode)
        activity.waitFor { activity.focused?.contentDescription == "Channel list" }
        activity.press(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT)
        assertEquals("Captions · On", activity.focused?.contentDescription)
        activity.press(KEYCODE_BACK)
        assertEquals(View.GONE, activity.controls?.visibility)
        assertEquals("player", activity.screen)
        activity.press(KEYCODE_BACK)
        assertEquals("live", activity.screen)
    }

    @Test
    fun movieResumesAtItsBookmarkAndKeepsItUpdated() {
        val activity = signedIn("""[{"type":"movie","id":"2001","series":"","position":600000,"duration":6600000}]""")
        activity.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        activity.waitFor(50) { activity.screen == "library" && activity.focused != null }
        activity.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        activity.waitFor(50) { "Resume · 10:00" in activity.texts() }
        activity.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        assertEquals("player", activity.screen)
        activity.waitFor { activity.ready() }
        assertEquals("/movie/demo/demo1234/2001.mp4", activity.playing)
        assertEquals(6_600_000L, activity.player!!.duration)
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS)
        assertTrue(activity.resumePoint("movie", "2001")!!.position >= 610_000L)
        activity.press(KEYCODE_BACK)
        assertEquals("details", activity.screen)
        assertNull(activity.player)
        assertTrue(activity.saved(true).any { it.optString("type") == "movie" && it.optString("id") == "2001" })
        activity.waitFor { activity.texts().any { it.startsWith("Resume · 10:1") } }
    }

    @Test
    fun catchupPlaysAPastProgrammeAndARecordingPlaysItsFile() {
        val activity = signedIn()
        activity.liveTv()
        activity.press(KEYCODE_MENU)
        choose("Catch-up")
        activity.waitFor { ShadowDialog.getLatestDialog().window!!.decorView.descendants().any { it is ListView && it.count > 0 } }
        choose("")
        assertEquals("player", activity.screen)
        assertTrue(activity.playing.startsWith("/timeshift/demo/demo1234/"))
        activity.waitFor { activity.ready() }
        activity.press(KEYCODE_BACK)
        assertNull(activity.player)
        assertEquals("live", activity.screen)
        activity.recordingEnabled = true
        val folder = recordingDirectory(activity, accountIdentity(activity.account!!)).apply { mkdirs() }
        val file = java.io.File(folder, "1700000000000_abcd1234_News One.ts")
        file.writeBytes(ByteArray(188 * 40) { if (it % 188 == 0) 0x47 else 0 })
        activity.showRecordings()
        activity.waitFor { (activity.focused as? ListView)?.count == 1 }
        activity.press(KEYCODE_DPAD_CENTER)
        choose("Play recording")
        assertEquals(file.path, activity.playing)
        activity.waitFor { activity.player?.playbackState in listOf(Player.STATE_READY, Player.STATE_ENDED) }
        activity.press(KEYCODE_BACK)
        assertEquals("recordings", activity.screen)
    }
}
