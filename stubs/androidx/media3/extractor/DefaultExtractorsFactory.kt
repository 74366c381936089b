/*
 * Stand-in for androidx.media3.extractor.DefaultExtractorsFactory: extracts nothing, but keeps the
 * closed-caption formats declared for MPEG-TS (setTsSubtitleFormats). The stand-in player lists
 * them as text tracks of a TS stream that carries H.264/H.265 video, where such captions travel.
 */
package androidx.media3.extractor

import androidx.media3.common.Format

class DefaultExtractorsFactory {
    internal var tsSubtitleFormats: List<Format> = emptyList()
        private set

    fun setTsSubtitleFormats(subtitleFormats: List<Format>): DefaultExtractorsFactory = apply {
        tsSubtitleFormats = subtitleFormats.toList()
    }
}
