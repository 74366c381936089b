package com.cyterix.easyplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.Gravity
import android.view.KeyEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.keystore.SoftKeyStore
import stubs.server.StandInServer
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The README's start command: runs NNActivity as Android starts it (behind the integrity check),
 * against the stand-in servers on this machine, presses the remote keys named in -Dkeys (e.g.
 * DPAD_RIGHT,DPAD_CENTER) and saves the screen after each step as target/screens/NN.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = VerifiedApplication::class, qualifiers = "w960dp-h540dp-land-television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartProgram {
    private fun shownDialog() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    @Test
    fun start() {
        val server = StandInServer.start(0)
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit().putString("panel_config_url", server.panelConfigUrl()).commit()
        try {
            SoftKeyStore.install()
            val activity = startActivity()
            val screens = File("target/screens").apply { mkdirs() }
            fun save(step: Int) {
                // The program's clock moves with the wall clock, so its timers run as on a device.
                repeat(20) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); Thread.sleep(50) }
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                root.draw(canvas)
                // A showing dialog is drawn over the activity where its window's gravity puts it.
                shownDialog()?.window?.let { window ->
                    val decor = window.decorView
                    val at = Rect()
                    Gravity.apply(window.attributes.gravity, decor.width, decor.height, Rect(0, 0, root.width, root.height), at)
                    canvas.translate(at.left.toFloat(), at.top.toFloat())
                    decor.draw(canvas)
                }
                File(screens, "%02d.png".format(step)).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            save(0)
            System.getProperty("keys").orEmpty().split(',').filter { it.isNotBlank() }.forEachIndexed { i, key ->
                val code = KeyEvent.keyCodeFromString("KEYCODE_" + key.trim())
                // As on a device, keys go to the showing dialog's window, else to the activity.
                (shownDialog()?.window ?: activity.window).press(code)
                save(i + 1)
            }
        } finally {
            server.stop()
        }
    }
}
