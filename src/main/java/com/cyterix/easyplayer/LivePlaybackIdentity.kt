/*
 * Reuse needs both the id and the URI to match; a null current id or URI never matches.
 */
package com.cyterix.easyplayer

/** Decides whether the current playback can be reused for a request. */
object LivePlaybackIdentity {
    fun canReuse(
        playingId: String?,
        requestedId: String,
        activeUri: String?,
        requestedUri: String
    ): Boolean = playingId == requestedId && activeUri == requestedUri
}
