/*
 * Ranks a channel name from 0 to 3 by testing its normalized words against word sets, checking the
 * highest tier first.
 */
package com.cyterix.easyplayer

object SportsChannelQuality {
    val choices = listOf("Any", "HD or higher", "Full HD or higher", "4K only")

    fun rank(name: String): Int {
        val words = SearchPolicy.normalize(name).split(' ').toSet()
        return when {
            words.any { it in setOf("", "", "") } -> 3
            words.any { it in setOf("", "", "") } -> 2
            words.any { it in setOf("", "") } -> 1
            else -> 0
        }
    }
}
