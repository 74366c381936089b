/*
 * Chooses a viewport size, widening past 1280x720 only for expanded landscape screens.
 */
package com.cyterix.easyplayer

object DisplayLayout {
    fun viewport(width: Int, height: Int, expand: Boolean): Pair<Int, Int> {
        if (!expand || width < height || height <= 0) return Pair(1280, 720)
        val aspect = width.toDouble() / height.toDouble()
        // For example, 2560x1080 gives width 1706, while its height of about 540 is raised to 720.
        val viewportWidth = (720.0 * aspect).toInt().coerceIn(1280, 1920)
        val viewportHeight = (1280.0 / aspect).toInt().coerceIn(720, 1024)
        return Pair(viewportWidth, viewportHeight)
    }
}
