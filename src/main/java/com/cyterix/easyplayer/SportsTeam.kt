/*
 * One side of a game; score is text, id and badge default empty.
 */
package com.cyterix.easyplayer

data class SportsTeam(
    val name: String,
    val aliases: List<String>,
    val score: String,
    val id: String = "",
    val badge: String = ""
)
