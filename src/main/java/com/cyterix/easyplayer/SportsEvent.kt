/*
 * Holds one event; key joins the league and event ids, and scoreLine is empty when scores are
 * hidden, missing or not yet started.
 */
package com.cyterix.easyplayer

data class SportsEvent(
    val id: String, val league: SportsLeague, val title: String, val start: Long,
    val state: SportsState, val detail: String, val venue: String,
    val networks: List<String>, val teams: List<SportsTeam>,
) {
    val key = "${league.id}/$id"
    fun scoreLine(hideScores: Boolean) =
        if (hideScores || teams.size != 2 || teams.any { it.score.isBlank() } || state == SportsState.UPCOMING) ""
        else teams.joinToString("") { it.score }
}
