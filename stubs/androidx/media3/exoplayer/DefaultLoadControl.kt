/*
 * Stand-in for androidx.media3.exoplayer.DefaultLoadControl: holds the buffer durations. The
 * stand-in player uses maxBufferMs as how far ahead it may read a live stream and
 * bufferForPlaybackMs as how long a live stream may deliver nothing before it counts as buffering.
 */
package androidx.media3.exoplayer

class DefaultLoadControl private constructor(
    internal val minBufferMs: Int,
    internal val maxBufferMs: Int,
    internal val bufferForPlaybackMs: Int,
    internal val bufferForPlaybackAfterRebufferMs: Int
) {
    class Builder {
        private var min = 50_000
        private var max = 50_000
        private var forPlayback = 2_500
        private var afterRebuffer = 5_000

        fun setBufferDurationsMs(
            minBufferMs: Int,
            maxBufferMs: Int,
            bufferForPlaybackMs: Int,
            bufferForPlaybackAfterRebufferMs: Int
        ) = apply {
            require(minBufferMs in bufferForPlaybackMs..maxBufferMs) { "minBufferMs out of range" }
            min = minBufferMs; max = maxBufferMs
            forPlayback = bufferForPlaybackMs; afterRebuffer = bufferForPlaybackAfterRebufferMs
        }

        fun build() = DefaultLoadControl(min, max, forPlayback, afterRebuffer)
    }
}
