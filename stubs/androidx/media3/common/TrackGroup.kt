/*
 * Stand-in for androidx.media3.common.TrackGroup: the formats of one elementary stream (one track,
 * or several HLS variants of the same video). Compared by identity, so a selection override keeps
 * pointing at the group it was made for.
 */
package androidx.media3.common

class TrackGroup(vararg formats: Format) {
    private val formats: List<Format> = formats.toList()
    val length: Int get() = formats.size
    val type: Int = MimeTypes.getTrackType(formats.firstOrNull()?.sampleMimeType)

    fun getFormat(index: Int): Format = formats[index]
}
