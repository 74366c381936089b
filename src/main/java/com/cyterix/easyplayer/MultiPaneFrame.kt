/*
 * Makes a FrameLayout handle remote and gamepad confirm keys itself. A short press becomes a
 * click, and a press held past the system long-press timeout becomes a long click. Key down arms a
 * delayed runnable; key up cancels it and clicks only if no long click fired. Losing focus or
 * detaching clears the pending timer and the pressed state.
 */
package com.cyterix.easyplayer

import android.content.Context
import android.graphics.Rect
import android.view.KeyEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout

class MultiPaneFrame(context: Context) : FrameLayout(context) {
    private var held = false
    private var longClick = false
    /**
     * This fires only while the key is still held and the view still has focus. longClick records
     * whether the long click was handled, and a handled one suppresses the click on release.
     */
    private val longAction = Runnable {
        if (held && hasFocus()) longClick = performLongClick()
    }

    private fun confirm(code: Int) = code in listOf(
        KeyEvent.KEYCODE_DPAD_CENTER,
        KeyEvent.KEYCODE_ENTER,
        KeyEvent.KEYCODE_NUMPAD_ENTER,
        KeyEvent.KEYCODE_BUTTON_A,
    )
    private fun reset() {
        removeCallbacks(longAction)
        held = false
        isPressed = false
    }
    override fun onKeyDown(keyCode: Int, event: KeyEvent) = if (!confirm(keyCode)) super.onKeyDown(keyCode, event) else true.also {
        // Auto-repeat events from a held key are ignored, so the timer is not restarted.
        if (event.repeatCount == 0) {
            held = true
            longClick = false
            isPressed = true
            postDelayed(longAction, ViewConfiguration.getLongPressTimeout().toLong())
        }
    }
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (!confirm(keyCode)) return super.onKeyUp(keyCode, event)
        // A canceled event, or a key up with no matching key down here, never clicks.
        val click = held && !longClick && !event.isCanceled
        reset()
        if (click) performClick()
        return true
    }
    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        if (!gainFocus) reset()
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
    }
    override fun onDetachedFromWindow() {
        reset()
        super.onDetachedFromWindow()
    }
}
