/*
 * Places an icon and caption box inside a tile of given pixel size, choosing stacked or
 * side-by-side layout from the height.
 */
package com.cyterix.easyplayer

/** Side-effect-free tile geometry. */
object TileGeometry {
    fun measure(width: Int, height: Int, hasIcon: Boolean, textWidth: Int): TileBoxes {
        // Without an icon, the caption spans the full height with 10px side margins.
        if (!hasIcon) return TileBoxes(LayoutBox(0, 0, 0, 0), LayoutBox(10, 0, (width - 20).coerceAtLeast(1), height), false)
        if (height > 135) {
            // e.g. height 200 gives icon 84 at top 34 and a caption at 130 that is 54 high.
            val icon = minOf(100, (height * 0.42).toInt()); val iconTop = height / 2 - icon / 2 - 24; val textTop = iconTop + icon + 12
            return TileBoxes(LayoutBox((width - icon) / 2, iconTop, icon, icon),
                LayoutBox(10, textTop, width - 20, minOf(64, height - textTop - 16)), true)
        }
        // Centres icon plus text using textWidth, keeping at least 12px left.
        val icon = minOf(42, height - 24).coerceAtLeast(1); var left = (width - textWidth - icon - 14) / 2; left = left.coerceAtLeast(12)
        return TileBoxes(LayoutBox(left, (height - icon) / 2, icon, icon),
            LayoutBox(left + icon + 14, 0, (width - 8 - left - icon - 14).coerceAtLeast(1), height), false)
    }
}
