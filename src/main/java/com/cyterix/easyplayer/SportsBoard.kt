/*
 * Filter state of one open scoreboard: the chosen league or My Teams, the day offset (-1, 0, 1),
 * the key of the last focused or clicked game, and the fetched feeds cached by local day key.
 */
package com.cyterix.easyplayer

internal class SportsBoard {
    var league: SportsLeague? = null
    var myTeams: Boolean = false
    var day: Int = 0
    var selected: String? = null
    val feeds: MutableMap<String, ScoreFeed> = mutableMapOf()
}
