/*
 * Snapshot of a guide position for one account: category, channel, column, scroll offsets,
 * category list state and start time.
 */
package com.cyterix.easyplayer

data class GuideBookmark(
    val account: String,
    val category: String,
    val channel: String?,
    val column: Int,
    val scroll: Int,
    val categoriesOpen: Boolean,
    val start: Long,
    val categoryRow: Int,
    val categoryTop: Int
)
