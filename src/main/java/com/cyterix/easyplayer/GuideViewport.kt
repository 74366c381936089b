/*
 * Tracks the selected row and the pixel scroll offset for rows laid out at a fixed stride, each
 * rowHeight tall. bind supplies the row count and viewport height that select, restore and the
 * scroll methods clamp against. Every mutator keeps the offset within 0..maximumOffset.
 */
package com.cyterix.easyplayer

/** Stable keyboard and pixel viewport for the guide table. */
class GuideViewport(
    private val stride: Int = 43,
    private val rowHeight: Int = 43 - 4
) {
    var selected = 0
        private set
    var offset = 0
        private set
    private var count = 0
    private var height = 0

    /**
     * This is the content height minus the gap after the last row, minus the viewport. For
     * example, 10 rows with the default sizes and a height of 200 give 430 - 4 - 200 = 226.
     */
    val maximumOffset: Int
        get() = (count * stride - (stride - rowHeight) - height).coerceAtLeast(0)

    val first: Int
        get() = if (count == 0) 0 else (offset / stride).coerceIn(0, count - 1)

    val last: Int
        get() = if (count == 0 || height == 0) -1
        else ((offset + height - 1) / stride).coerceIn(first, count - 1)

    fun bind(total: Int, viewportHeight: Int) {
        val changed = height != viewportHeight.coerceAtLeast(0)
        count = total.coerceAtLeast(0)
        height = viewportHeight.coerceAtLeast(0)
        selected = selected.coerceIn(0, (count - 1).coerceAtLeast(0))
        offset = offset.coerceIn(0, maximumOffset)
        // A height change re-runs select so that the selected row stays in view.
        if (changed) select(selected)
    }

    fun reset() {
        selected = 0
        offset = 0
    }

    fun restore(index: Int, pixels: Int) {
        selected = index.coerceIn(0, (count - 1).coerceAtLeast(0))
        offset = pixels.coerceIn(0, maximumOffset)
    }

    fun select(index: Int) {
        selected = index.coerceIn(0, (count - 1).coerceAtLeast(0))
        if (height <= 0) return
        val top = selected * stride
        val bottom = top + rowHeight
        // Scrolls only enough to bring the row fully into view, aligning its top or its bottom
        // edge.
        when {
            top < offset -> offset = top
            bottom > offset + height -> offset = bottom - height
        }
        offset = offset.coerceIn(0, maximumOffset)
    }

    /** Scrolls by a pixel delta, clamped to the valid range. */
    fun scroll(delta: Int) {
        scrollTo(offset.toLong() + delta)
    }

    fun scrollTo(value: Int) {
        scrollTo(value.toLong())
    }

    private fun scrollTo(value: Long) {
        offset = value.coerceIn(0L, maximumOffset.toLong()).toInt()
    }
}
