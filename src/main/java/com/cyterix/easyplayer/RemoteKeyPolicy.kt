/*
 * Maps A, Select, Space and numpad Enter onto DPAD_CENTER so callers test one confirm code; other
 * codes pass through unchanged.
 */
package com.cyterix.easyplayer

import android.view.KeyEvent

/** Converts the many Android key codes used by remotes into a normalised action. */
object RemoteKeyPolicy {
    fun normalize(code: Int): Int = when (code) {
        KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_SPACE,
        KeyEvent.KEYCODE_NUMPAD_ENTER -> KeyEvent.KEYCODE_DPAD_CENTER
        else -> code
    }
}
