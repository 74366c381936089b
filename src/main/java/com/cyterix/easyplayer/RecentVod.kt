/*
 * Decides whether a listing timestamp falls within the thirty days (2,592,000,000 ms) up to now,
 * rejecting zero, negative and future values.
 */
package com.cyterix.easyplayer

/** Pure “Recently added” policy: listing metadata within thirty days. */
object RecentVod {
    private const val WINDOW_MS = 30L * 24L * 60L * 60L * 1000L

    /** The provider timestamp must be positive instead of accepting an implausible “added=0”. */
    fun includes(added: Long, now: Long): Boolean =
        added > 0 && added <= now && added >= now - WINDOW_MS
}
