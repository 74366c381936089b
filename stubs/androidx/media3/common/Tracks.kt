/*
 * Stand-in for androidx.media3.common.Tracks: the track groups of the current media with which
 * tracks are supported and selected, as reported by onTracksChanged and currentTracks.
 */
package androidx.media3.common

class Tracks(val groups: List<Group>) {
    fun isTypeSelected(trackType: Int): Boolean =
        groups.any { group -> group.type == trackType && (0 until group.length).any(group::isTrackSelected) }

    class Group(
        val mediaTrackGroup: TrackGroup,
        private val supported: BooleanArray,
        private val selected: BooleanArray
    ) {
        val length: Int get() = mediaTrackGroup.length
        val type: Int get() = mediaTrackGroup.type

        fun isTrackSupported(trackIndex: Int) = supported[trackIndex]
        fun isTrackSelected(trackIndex: Int) = selected[trackIndex]
        fun getTrackFormat(trackIndex: Int): Format = mediaTrackGroup.getFormat(trackIndex)
    }

    companion object {
        @JvmField val EMPTY = Tracks(emptyList())
    }
}
