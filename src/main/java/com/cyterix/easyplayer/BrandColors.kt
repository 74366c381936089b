/*
 * Fixed ARGB colors for the wordmark, the logo border, and the play start and end.
 */
package com.cyterix.easyplayer

internal object BrandColors {
    const val wordmark: Int = 0xFF5FA7FF.toInt()
    const val logoBorder: Int = 0xFF5FA7FF.toInt()
    const val playStart: Int = 0xFF00FFFF.toInt()
    const val playEnd: Int = 0xFF0086FF.toInt()
}
