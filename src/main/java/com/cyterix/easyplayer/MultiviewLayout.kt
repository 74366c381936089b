/*
 * Computes tile rectangles for two, three or four players inside a width by height area, with a 4
 * px outer margin and 6 px gaps. Also picks which occupied slot should carry audio.
 */
package com.cyterix.easyplayer

object MultiviewLayout {
    fun boxes(count: Int, width: Int = 1280, height: Int = 720): List<LayoutBox> {
        // A count outside 2..4 throws IllegalArgumentException.
        require(count in 2..4)
        val m = 4
        val g = 6
        val w = width - m * 2
        val h = height - m * 2
        if (count == 2) {
            // Integer division can lose a pixel, so the right tile takes the remainder and the
            // pair fills the width exactly: for 1280, w = 1272 and both tiles are 633.
            val tileW = (w - g) / 2
            val tileH = h
            return listOf(
                LayoutBox(m, m + (h - tileH) / 2, tileW, tileH),
                LayoutBox(m + tileW + g, m + (h - tileH) / 2, w - tileW - g, tileH),
            )
        }
        if (count == 3) {
            // The main tile takes two thirds of the width after the gap. For 1280 × 720 this gives
            // left 844 and right 422, with both stacked tiles 353 high.
            val left = (w - g) * 2 / 3
            val right = w - left - g
            val top = (h - g) / 2
            return listOf(
                LayoutBox(m, m, left, h),
                LayoutBox(m + left + g, m, right, top),
                LayoutBox(m + left + g, m + top + g, right, h - top - g),
            )
        }
        // Slots 0 to 3 run row by row, left to right. The second column and second row take the
        // remainders so the grid ends exactly at the margin.
        val tileW = (w - g) / 2
        val tileH = (h - g) / 2
        return (0 until 4).map { index ->
            val row = index / 2
            val column = index % 2
            LayoutBox(
                x = m + column * (tileW + g),
                y = m + row * (tileH + g),
                width = if (column == 0) tileW else w - tileW - g,
                height = if (row == 0) tileH else h - tileH - g,
            )
        }
    }

    /**
     * Keeps current if it is in range and occupied. Otherwise it falls back to the lowest occupied
     * in-range slot, or -1 when there is none: current 3, occupied {1, 2}, count 3 gives 1.
     */
    fun audioSlot(current: Int, occupied: Set<Int>, count: Int): Int =
        if (current in 0 until count && current in occupied) current else occupied.filter { it in 0 until count }.minOrNull() ?: -1
}
