package com.cyterix.easyplayer

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.test.platform.app.InstrumentationRegistry
import android.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.StandInServer
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** Starts the activity behind the integrity check, as Android would after the check passed. */
fun startActivity(): NNActivity {
    InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
    return Robolectric.buildActivity(NNActivity::class.java).setup().get().also { ShadowLooper.idleMainLooper() }
}

private val arrows = mapOf(
    KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT,
    KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN
)

/** Presses a remote key in a window (the activity's or a dialog's); an arrow nobody handles moves focus, as Android's view root does. */
fun Window.press(code: Int) {
    val handled = callback.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
    callback.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    if (!handled) arrows[code]?.let { direction -> currentFocus?.focusSearch(direction)?.requestFocus(direction) }
    ShadowLooper.idleMainLooper()
}

/** Presses remote keys on the activity. */
fun NNActivity.press(vararg codes: Int) = codes.forEach { window.press(it) }

/** Waits, idling the main looper, until the condition holds. */
fun NNActivity.waitFor(what: String, condition: () -> Boolean) {
    repeat(3000) { if (condition()) return; Thread.sleep(10); ShadowLooper.idleMainLooper() }
    throw AssertionError("Timed out waiting for $what (screen $screen)")
}

/** Waits up to 20 s, moving the main looper's clock on 20 ms a step, until check holds. */
fun until(what: String, check: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!check()) {
        assertTrue("waited for $what", System.currentTimeMillis() < end)
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        Thread.sleep(5)
    }
}

/** Signs in to the stand-in provider through the program's own path and waits for home. */
fun NNActivity.signIn(server: StandInServer) = apply {
    signInAndSave(Provider("standin", "Stand-in", server.baseUrl()), "demo", "demo1234")
    until("home") { screen == "home" && account != null }
}

val NNActivity.focused: View? get() = window.decorView.findFocus()

fun View.descendants(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).descendants() } } ?: emptyList())

@RunWith(RobolectricTestRunner::class)
@Config(application = VerifiedApplication::class, qualifiers = "w960dp-h540dp-land-television")
class HomeTest {
    @Test
    fun signedInHomeShowsItsTilesAndOkOpensTheFocusedOne() {
        val server = StandInServer.start(0)
        try {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("panel_config_url", server.panelConfigUrl()).commit()
            val activity = startActivity().signIn(server)
            val tiles = activity.stage.descendants().mapNotNull { it.contentDescription?.toString() }
            assertTrue(tiles.containsAll(listOf("Update Content", "Live TV", "TV Guide", "Movies", "Series", "Search", "Favorites", "History", "Playlists", "Settings")))
            assertEquals("Live TV", activity.focused?.contentDescription)
            activity.press(KeyEvent.KEYCODE_DPAD_RIGHT)
            assertEquals("TV Guide", activity.focused?.contentDescription)
            activity.press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER)
            activity.waitFor("live") { activity.screen == "live" }
            activity.press(KeyEvent.KEYCODE_BACK)
            assertEquals("home", activity.screen)
        } finally {
            server.stop()
        }
    }
}
