/*
 * Builds the dark, translucent backgrounds used by guide panels, rows, programme cells and the
 * search box. Each helper returns a StateListDrawable or GradientDrawable that highlights with the
 * given accent colour. The highlight keeps the accent's RGB bits and replaces its alpha with a
 * fixed byte. For example, 0x41 gives about 25% opacity, blended toward a dark right-hand colour.
 */
package com.cyterix.easyplayer

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable

fun guideDarkPanel(radius: Float = 18f) = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.argb(192, 31, 35, 39), Color.argb(172, 12, 16, 19))).apply {
    cornerRadius = radius
    setStroke(1, Color.argb(90, 160, 172, 180))
}

/**
 * A StateListDrawable picks the first state set that matches. The empty set must therefore come
 * last as the catch-all. When active is true, the row looks highlighted even without focus.
 */
fun guideDarkRow(accent: Int, active: Boolean = false, radius: Float = 10f) = StateListDrawable().apply {
    fun selected() = GradientDrawable(
        GradientDrawable.Orientation.LEFT_RIGHT,
        intArrayOf((accent and 0x00ffffff) or 0x41_00_00_00, Color.argb(175, 22, 27, 31))
    ).apply {
        cornerRadius = radius
        setStroke(2, accent)
    }
    addState(intArrayOf(android.R.attr.state_focused), selected())
    addState(intArrayOf(android.R.attr.state_pressed), selected())
    addState(intArrayOf(android.R.attr.state_selected), selected())
    addState(intArrayOf(), if (active) selected() else guideDarkPanel(radius))
}

/**
 * Only a current cell changes when selected. A non-current cell shows the same plain panel in both
 * states.
 */
fun guideDarkCell(accent: Int, current: Boolean) = StateListDrawable().apply {
    val selected = if (current) GradientDrawable(
        GradientDrawable.Orientation.LEFT_RIGHT,
        intArrayOf((accent and 0x00ffffff) or 0x5a_00_00_00, Color.argb(195, 27, 35, 40))
    ).apply { cornerRadius = 8f } else guideDarkPanel(8f)
    addState(intArrayOf(android.R.attr.state_selected), selected)
    addState(intArrayOf(), guideDarkPanel(8f))
}

fun guideSearchBackground(accent: Int) =
    StateListDrawable().apply {
        fun active() = panel((accent and 0x00ffffff) or 0x23_00_00_00, accent, 22f, 2)
        addState(intArrayOf(android.R.attr.state_activated), active())
        addState(intArrayOf(android.R.attr.state_focused), active())
        addState(intArrayOf(android.R.attr.state_pressed), active())
        addState(intArrayOf(), panel(Color.rgb(29, 35, 38), 0, 22f, 0))
    }
