/*
 * One saved resume point for a video item, with its series.
 */
package com.cyterix.easyplayer

data class VodProgress(
    val type: String,
    val id: String,
    val seriesId: String,
    val position: Long,
    val duration: Long,
)
