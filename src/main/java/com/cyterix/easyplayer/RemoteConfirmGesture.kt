/*
 * Arms only on a first key-down while something is visible, ignores repeats, and reports one
 * action on an uncancelled key-up, then disarms.
 */
package com.cyterix.easyplayer

/** Treats a centre-key cycle as one action even when the key produces repeated events. */
class RemoteConfirmGesture {
    private var armed = false

    fun down(visible: Boolean, repeat: Int) {
        if (repeat == 0) armed = visible
    }

    fun cancel() {
        armed = false
    }

    fun up(canceled: Boolean): Boolean {
        val shouldToggle = armed && !canceled
        armed = false
        return shouldToggle
    }
}
