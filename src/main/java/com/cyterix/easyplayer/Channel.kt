/*
 * Immutable catalog entry where only the id, name and category are required and the rest default.
 */
package com.cyterix.easyplayer

data class Channel(
    val id: String,
    val name: String,
    val category: String,
    val icon: String = "",
    val extension: String = "mp4",
    val series: Boolean = false,
    val epgId: String = "",
    val archive: Boolean = false,
    val archiveDays: Int = 0,
    val added: Long = 0
)
