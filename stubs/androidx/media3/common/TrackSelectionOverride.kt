/*
 * Stand-in for androidx.media3.common.TrackSelectionOverride: "play track [trackIndex] of
 * [mediaTrackGroup]". Equal when it names the same group (by identity) and index.
 */
package androidx.media3.common

class TrackSelectionOverride(@JvmField val mediaTrackGroup: TrackGroup, trackIndex: Int) {
    @JvmField val trackIndex: Int = trackIndex
    val type: Int get() = mediaTrackGroup.type

    override fun equals(other: Any?) = other is TrackSelectionOverride &&
        other.mediaTrackGroup === mediaTrackGroup && other.trackIndex == trackIndex
    override fun hashCode() = System.identityHashCode(mediaTrackGroup) * 31 + trackIndex
}
