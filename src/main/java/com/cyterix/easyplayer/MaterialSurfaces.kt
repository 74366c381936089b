/*
 * Shared dark colour palette used by panels, menus and secondary text.
 */
package com.cyterix.easyplayer

import android.graphics.Color

object MaterialSurfaces {
    val surface = Color.rgb(10, 14, 18)
    val container = Color.rgb(27, 34, 40)
    val high = Color.rgb(36, 44, 51)
    val outline = Color.rgb(122, 137, 147)
    val outlineVariant = Color.rgb(62, 74, 84)
    val onSurfaceVariant = Color.rgb(199, 207, 214)

    /**
     * Keeps the base colour's RGB and swaps in the given alpha; for example, 128 gives a
     * half-transparent overlay.
     */
    fun overlay(alpha: Int) = (Color.rgb(16, 22, 27) and 0x00FFFFFF) or (alpha shl 24)

}
