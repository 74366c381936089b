/*
 * Team record whose league and badge fields default to empty strings.
 */
package com.cyterix.easyplayer

data class FollowedSportsTeam(
    val id: String,
    val name: String,
    val leagueId: String = "",
    val badge: String = "",
    val leagueName: String = ""
)
