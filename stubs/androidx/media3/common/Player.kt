/*
 * Stand-in for androidx.media3.common.Player: the player interface with its state constants and
 * the Listener callbacks the app overrides (state, play-when-ready, is-playing, error, tracks).
 * Listener methods default to doing nothing.
 */
package androidx.media3.common

interface Player {
    val playbackState: Int
    var playWhenReady: Boolean
    val isPlaying: Boolean
    val currentMediaItem: MediaItem?
    /** Milliseconds. */
    val currentPosition: Long
    /** Milliseconds, or C.TIME_UNSET when unknown (live). */
    val duration: Long
    val isCurrentMediaItemSeekable: Boolean
    val currentTracks: Tracks
    var trackSelectionParameters: TrackSelectionParameters
    /** 0 (silent) to 1. */
    var volume: Float

    fun setMediaItem(mediaItem: MediaItem)
    fun setMediaItem(mediaItem: MediaItem, startPositionMs: Long)
    fun prepare()
    fun play()
    fun pause()
    fun stop()
    fun release()
    fun seekTo(positionMs: Long)
    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)

    interface Listener {
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {}
        fun onIsPlayingChanged(isPlaying: Boolean) {}
        fun onPlayerError(error: PlaybackException) {}
        fun onTracksChanged(tracks: Tracks) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4

        const val PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1
    }
}
