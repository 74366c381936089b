/*
 * Identifies a hit by section, channel id and optional start, with value equality.
 */
package com.cyterix.easyplayer

internal data class SearchKey(
    val section: SearchSection,
    val channel: String,
    val start: Long?,
)
