package com.cyterix.easyplayer

data class AccountSnapshot(
    val entries: List<SavedLogin> = emptyList(),
    /** The account in use right now, or null when none is chosen. */
    val activeId: String? = null,
)
