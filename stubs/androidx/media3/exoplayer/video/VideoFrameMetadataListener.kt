/*
 * Stand-in for androidx.media3.exoplayer.video.VideoFrameMetadataListener: called by the stand-in
 * ExoPlayer once per (notional) video frame while it plays, with the selected video Format.
 */
package androidx.media3.exoplayer.video

import android.media.MediaFormat
import androidx.media3.common.Format

fun interface VideoFrameMetadataListener {
    fun onVideoFrameAboutToBeRendered(
        presentationTimeUs: Long,
        releaseTimeNs: Long,
        format: Format,
        mediaFormat: MediaFormat?
    )
}
