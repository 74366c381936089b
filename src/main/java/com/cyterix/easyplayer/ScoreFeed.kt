/*
 * Carries a list of SportsEvent values with attempted and failed fields.
 */
package com.cyterix.easyplayer

internal data class ScoreFeed(
    val events: List<SportsEvent>,
    val attempted: Long,
    val failed: Boolean,
)
