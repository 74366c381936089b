/*
 * Debounces navigation on a view: only the latest submitted action runs, after the delay or on
 * flush, and nothing runs once the view is detached.
 */
package com.cyterix.easyplayer

import android.view.View

/** Delays an action until navigation settles; a newer submit replaces the pending one. */
class SettledNavigation(private val view: View, private val delay: Long = 140L) {
    private var action: (() -> Unit)? = null
    private val dispatch = Runnable { flush() }

    init {
        // Drop pending work once the view is detached.
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit
            override fun onViewDetachedFromWindow(v: View) = cancel()
        })
    }

    fun submit(next: () -> Unit) {
        // Restarting the timer means submits 50 ms apart run only the last one, 140 ms after it.
        view.removeCallbacks(dispatch)
        action = next
        view.postDelayed(dispatch, delay)
    }

    /** Runs the pending action immediately. */
    fun flush() {
        view.removeCallbacks(dispatch)
        val next = action
        // The action is cleared before it runs, so a submit made inside it is not lost.
        action = null
        next?.invoke()
    }

    fun cancel() { view.removeCallbacks(dispatch); action = null }
}
