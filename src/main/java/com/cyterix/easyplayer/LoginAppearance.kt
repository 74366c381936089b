/*
 * Builds login row backgrounds. Focused, pressed and active rows share one accent highlight.
 */
package com.cyterix.easyplayer

import android.graphics.Color
import android.graphics.drawable.StateListDrawable

internal fun loginRow(accent: Int, active: Boolean = false) = StateListDrawable().apply {
    addState(intArrayOf(android.R.attr.state_focused), focused(accent))
    addState(intArrayOf(android.R.attr.state_pressed), focused(accent))
    addState(intArrayOf(), if (active) focused(accent) else panel(Color.rgb(23, 30, 35), Color.rgb(58, 69, 77), 12f, 1))
}

/**
 * Keeps the accent's RGB and sets its alpha to 0x2a: 0xFF3366AA becomes 0x2A3366AA.
 */
private fun focused(accent: Int) = panel(accent and 0x00ffffff or 0x2a000000, accent, 12f, 2)
