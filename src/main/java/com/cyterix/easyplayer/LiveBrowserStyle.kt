/*
 * Finds a channel's current programme and builds the live browser's row backgrounds, which use the
 * accent colour for focused, pressed, selected or active rows.
 */
package com.cyterix.easyplayer

import android.graphics.Color
import android.graphics.drawable.StateListDrawable
import com.google.android.material.shape.MaterialShapeDrawable

fun NNActivity.browserProgramme(channel: Channel): Programme? {
    val now = System.currentTimeMillis()
    // Returns null when the channel has no guide or when no programme satisfies start <= now <
    // end.
    return guides[channel.id]?.second?.firstOrNull { now < it.end && it.start <= now }
}

fun browserRowBackground(accent: Int, active: Boolean = false):
    StateListDrawable =
    StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused), selectedBackground(accent))
        addState(intArrayOf(android.R.attr.state_pressed), selectedBackground(accent))
        addState(intArrayOf(android.R.attr.state_selected), selectedBackground(accent))
        // The empty state set matches any state, so it must stay last or it would hide the
        // highlight states.
        addState(
            intArrayOf(),
            if (active) selectedBackground(accent)
            else panel(Color.rgb(17, 23, 27), 0, 10f, 0)
        )
    }

private fun selectedBackground(accent: Int): MaterialShapeDrawable {
    // Keeps the accent's RGB and sets alpha to 0x28.
    val tint = accent and 0xFFFFFF or 0x28000000
    return panel(tint, accent, 10f, 2)
}
