/*
 * Clips a programme interval to the visible window and scales it to horizontal pixels, returning
 * null when no part of it is visible.
 */
package com.cyterix.easyplayer

/** Maps a programme interval onto the currently visible guide window. */
object GuideTimeline {
    fun box(
        programmeStart: Long,
        programmeEnd: Long,
        start: Long,
        duration: Long,
        width: Int
    ): LayoutBox? {
        require(duration > 0 && width > 0)
        if (programmeEnd <= programmeStart) return null
        val begin = maxOf(programmeStart, start)
        val finish = minOf(programmeEnd, start + duration)
        if (finish <= begin) return null
        // For example, with window 0–3600000 over 1200 pixels and programme 1800000–5400000, left
        // is 600 and right is 1200, so the box is 600 wide.
        val left = (((begin - start).toDouble() / duration) * width).toInt()
        val right = (((finish - start).toDouble() / duration) * width).toInt()
        return LayoutBox(left, 0, right - left, 43 - 4)
    }
}
