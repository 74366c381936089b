/*
 * Groups a season's episodes; season number 0 is titled Specials.
 */
package com.cyterix.easyplayer

data class VodSeason(val number: Int, val episodes: List<VodEpisode>) {
    val title get() = if (number == 0) "Specials" else "Season $number"
}
