/*
 * Chooses the playback failure message: an HTTP code takes precedence over the ended flag, which
 * takes precedence over the generic text.
 */
package com.cyterix.easyplayer

/** Messages for inline playback failures. */
object InlinePlaybackError {
    fun message(httpCode: Int?, ended: Boolean = false): String = when {
        httpCode != null -> "An error occurred \u00b7 code $httpCode"
        ended -> "The stream has ended"
        else -> "Unable to play this channel"
    }
}
