/*
 * Describes one league; id such as "soccer/eng.1" keys the default selection.
 */
package com.cyterix.easyplayer

/** One league entry; [id] joins sport and slug. */
data class SportsLeague(val sport: String, val slug: String, val name: String, val providerId: String) {
    val id: String = "$sport/$slug"
}
