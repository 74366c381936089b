/*
 * Carries SearchHit results plus a partial flag, compared by value.
 */
package com.cyterix.easyplayer

internal data class SearchCatalog(
    val hits: List<SearchHit>,
    val partial: Boolean,
)
