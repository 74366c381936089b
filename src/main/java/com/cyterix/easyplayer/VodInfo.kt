/*
 * Every VodInfo field defaults to empty, so callers set only the details they have.
 */
package com.cyterix.easyplayer

data class VodInfo(
    val poster: String = "", val plot: String = "", val year: String = "", val genre: String = "",
    val rating: String = "", val duration: String = "", val cast: String = "", val extension: String = "",
    val seasons: List<VodSeason> = emptyList(), val trailer: String = ""
) {
    /**
     * Blank fields are dropped, so summary is empty when all four are blank.
     */
    fun summary() = listOf(year, genre, rating, duration).filter(String::isNotBlank).joinToString("")
}
