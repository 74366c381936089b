/*
 * Derives packed ARGB colours from an accent: a translucent focus fill and two near-black
 * background stops tinted by mixing.
 */
package com.cyterix.easyplayer

/** Pure color-stop builder for themed backgrounds. */
object ThemeGradient {
    fun focusFill(accent: Int): Int {
        val r = accent shr 16 and 0xFF
        val g = accent shr 8 and 0xFF
        val b = accent and 0xFF
        // The floor of 1 prevents division by zero for a black accent.
        val peak = maxOf(r, g, b).coerceAtLeast(1)
        // Maps zero to 20 and the brightest channel to 84; e.g. accent 0x00FF80 gives 20, 84, 52.
        fun channel(c: Int) = 20 + c * 64 / peak
        return (0xB4 shl 24) or (channel(r) shl 16) or (channel(g) shl 8) or channel(b)
    }
    fun mix(first: Int, second: Int, amount: Float): Int {
        // Clamping keeps out-of-range amounts inside the two colours. The output is always opaque.
        val t = amount.coerceIn(0f, 1f)
        fun channel(shift: Int): Int {
            val one = first shr shift and 0xFF
            val two = second shr shift and 0xFF
            return (one + ((two - one) * t)).toInt().coerceIn(0, 255)
        }
        return (0xFF shl 24) or (channel(16) shl 16) or (channel(8) shl 8) or channel(0)
    }
    /**
     * Only 3.5% and 2.5% of the accent tint these dark stops.
     */
    fun baseTop(accent: Int) = mix(0xFF05090B.toInt(), accent, 0.035f)
    fun baseBottom(accent: Int) = mix(0xFF020506.toInt(), accent, 0.025f)
}
