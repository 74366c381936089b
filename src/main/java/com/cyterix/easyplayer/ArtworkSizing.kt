/*
 * Picks a bucketed artwork size and a power-of-two downsampling factor, so images decode to
 * roughly that size.
 */
package com.cyterix.easyplayer

internal object ArtworkSizing {
    fun target(extent: Int): Int =
        when {
            extent <= 96 -> 96
            extent <= 256 -> 256
            extent <= 512 -> 512
            else -> 768
        }

    fun sample(width: Int, height: Int, target: Int): Int {
        val maximum = target.coerceAtLeast(1)
        var factor = 1
        val longest = maxOf(width, height)
        // Example: 1000 px at target 256 gives factor 4, because 1000/2 = 500 > 256 and 1000/4 =
        // 250.
        while (longest / factor > maximum && factor < 1 shl 29) factor *= 2
        return factor
    }
}
