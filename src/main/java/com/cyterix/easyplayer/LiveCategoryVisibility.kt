/*
 * Picks the live category to show.
 */
package com.cyterix.easyplayer

/** Resolves which live category to show. */
object LiveCategoryVisibility {
    fun resolve(
        current: String,
        showAll: Boolean,
        categories: List<String>,
        populated: List<String>,
        showHistory: Boolean = true
    ): String = when {
        current == "@favorites" -> current
        current == "@history" && showHistory -> current
        // An empty selection survives only when showAll is set; any other invalid choice falls
        // back to the first populated category, then to the first category, then to @favorites.
        current.isEmpty() && showAll -> ""
        current.isNotEmpty() && current in categories -> current
        else -> categories.firstOrNull { it in populated } ?: categories.firstOrNull() ?: "@favorites"
    }
}
