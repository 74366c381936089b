/*
 * Pairs a text track group with a track index and a key, and derives that track's format and an
 * override selecting exactly that track.
 */
package com.cyterix.easyplayer

import androidx.media3.common.Format
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks

internal data class CaptionTrack(
    val group: Tracks.Group,
    val index: Int,
    val key: String
) {
    val format: Format get() = group.getTrackFormat(index)

    val override: TrackSelectionOverride
        get() = TrackSelectionOverride(group.mediaTrackGroup, index)
}
