/*
 * Steps a row index and clamps it to the list bounds, using Long math so large steps cannot
 * overflow.
 */
package com.cyterix.easyplayer

/** Clamped row navigation for rich guide lists. */
object GuideRowNavigation {
    fun move(index: Int, direction: Int, count: Int): Int {
        if (count <= 0) return 0
        return (index.toLong() + direction).coerceIn(0, count - 1L).toInt()
    }
}
