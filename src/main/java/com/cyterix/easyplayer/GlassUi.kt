/*
 * Builds translucent drawables for panels, list rows, guide cells and menu rows. glassPanel is the
 * base gradient, and glassRowFocused tints a gradient with the accent color. The state-list
 * builders choose between them by pressed, focused or selected state. Entries are matched in
 * order, so the first matching state wins.
 */
package com.cyterix.easyplayer

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable

/**
 * opaque raises both gradient alphas and darkens the top color, for example a top alpha of 216
 * instead of 112.
 */
fun glassPanel(radius: Float = 18f, opaque: Boolean = false) = GradientDrawable(
    GradientDrawable.Orientation.TOP_BOTTOM,
    intArrayOf(
        Color.argb(if (opaque) 216 else 112, if (opaque) 31 else 100, if (opaque) 35 else 102, if (opaque) 39 else 104),
        Color.argb(if (opaque) 204 else 164, 12, 16, 19)
    )
).apply {
    cornerRadius = radius
    setStroke(1, Color.argb(112, 183, 188, 192))
}

fun glassRow(accent: Int, active: Boolean = false, radius: Float = 10f) = StateListDrawable().apply {
    addState(intArrayOf(android.R.attr.state_pressed), glassRowFocused(accent, radius))
    addState(intArrayOf(android.R.attr.state_focused), glassRowFocused(accent, radius))
    addState(intArrayOf(android.R.attr.state_selected), glassRowFocused(accent, radius))
    // The empty state set matches every state, so it must stay last; active rows look focused even
    // at rest.
    addState(intArrayOf(), if (active) glassRowFocused(accent, radius) else glassPanel(radius))
}

/**
 * Keeps the accent's RGB but sets its alpha to 0x41 (65 of 255) for the gradient start.
 */
private fun glassRowFocused(accent: Int, radius: Float) = GradientDrawable(
    GradientDrawable.Orientation.LEFT_RIGHT,
    intArrayOf((accent and 0x00ffffff) or 0x41000000, Color.argb(175, 22, 27, 31))
).apply {
    cornerRadius = radius
    setStroke(2, accent)
}

fun glassGuideCell(accent: Int, current: Boolean) = StateListDrawable().apply {
    val selected = if (current) {
        GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf((accent and 0x00ffffff) or 0x5A000000, Color.argb(195, 27, 35, 40))
        ).apply { cornerRadius = 8f }
    } else {
        glassPanel(8f)
    }
    addState(intArrayOf(android.R.attr.state_selected), selected)
    addState(intArrayOf(), glassPanel(8f))
}

/**
 * Menu rows are transparent at rest, and glassRow gets active=true, so even its fallback shows the
 * focused look.
 */
fun glassMenuRow(accent: Int, radius: Float = 10f) = StateListDrawable().apply {
    addState(intArrayOf(android.R.attr.state_focused), glassRow(accent, true, radius))
    addState(intArrayOf(android.R.attr.state_pressed), glassRow(accent, true, radius))
    addState(intArrayOf(android.R.attr.state_selected), glassRow(accent, true, radius))
    addState(intArrayOf(), ColorDrawable(Color.TRANSPARENT))
}
