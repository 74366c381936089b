/*
 * Chooses which category and row a live list returns to, favouring what is playing when it is
 * still offered.
 */
package com.cyterix.easyplayer

object LiveReturnSelection {
    fun category(
        current: String,
        playingCategory: String,
        isFavorite: Boolean,
        available: Set<String>
    ): String {
        if (current.isEmpty()) return ""
        return when {
            current == "@favorites" && isFavorite -> current
            current == playingCategory && current in available -> current
            playingCategory in available -> playingCategory
            else -> ""
        }
    }

    /**
     * With no playing id this is row 0, or -1 for an empty list.
     */
    fun row(ids: List<String>, playingId: String?): Int =
        if (playingId == null) ids.indices.firstOrNull() ?: -1
        else ids.indexOf(playingId)
}
