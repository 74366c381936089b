/*
 * Stand-in for androidx.media3.common.MediaItem: wraps the URI to play. The player keeps the very
 * instance given to setMediaItem and returns it as currentMediaItem.
 */
package androidx.media3.common

import android.net.Uri

class MediaItem private constructor(uri: Uri) {
    /** Where the media is; always present in the stand-in. */
    val localConfiguration: LocalConfiguration? = LocalConfiguration(uri)

    class LocalConfiguration internal constructor(@JvmField val uri: Uri)

    override fun toString() = "MediaItem(${localConfiguration?.uri})"

    companion object {
        @JvmStatic fun fromUri(uri: String): MediaItem = MediaItem(Uri.parse(uri))
        @JvmStatic fun fromUri(uri: Uri): MediaItem = MediaItem(uri)
    }
}
