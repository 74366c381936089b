/*
 * Decides what resume position, if any, to store for a playback position.
 */
package com.cyterix.easyplayer

object VodResumePolicy {
    // 0 clears the bookmark (finished or near the end), null means nothing worth saving
    fun bookmark(position: Long, duration: Long, seekable: Boolean, ended: Boolean): Long? =
        when {
            // With a 600,000 ms duration, positions from 585,000 ms clear.
            ended || (duration > 0 && position >= duration - minOf(15_000L, duration / 20L)) -> 0L
            seekable && position >= 10_000L -> position
            else -> null
        }
}
