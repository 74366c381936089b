/*
 * Decides whether a live player host is kept, and reads optional guide data with any exception
 * turned into null.
 */
package com.cyterix.easyplayer

internal object RemotePlaybackPolicy {
    fun retainHost(
        live: Boolean,
        fullscreenLive: Boolean,
        hasPlayer: Boolean,
        reusable: Boolean
    ): Boolean = live && (reusable || fullscreenLive && hasPlayer)

    fun <T> optionalGuide(read: () -> T?): T? = try {
        read()
    } catch (e: Exception) {
        null
    }
}
