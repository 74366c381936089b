/*
 * Stand-in for androidx.media3 ExoPlayer: decodes nothing (video decoding is a renderer, not
 * rebuilt here) but is a working player state machine. prepare() fetches the media item's URI on
 * a background thread through the DataSource factory (OkHttp, HttpURLConnection, files, content
 * URIs), describes the stream from its first bytes (StreamProbe) and then:
 * - success: BUFFERING -> READY, onTracksChanged with the stream's video/audio/text Formats
 *   (selected according to trackSelectionParameters), onIsPlayingChanged(true) with
 *   playWhenReady; while playing the position advances with the clock and the
 *   VideoFrameMetadataListener is called once per frame (1000 / frameRate ms) on a main-thread
 *   timer. A stream with a known length (Content-Length, file size, MP4/HLS duration) is VOD and
 *   goes ENDED at its duration; otherwise it is live (duration C.TIME_UNSET): the body keeps being
 *   read (paced to the bitrate, at most maxBufferMs ahead), the player goes BUFFERING while no data
 *   arrives for bufferForPlaybackMs and READY again when it flows, ENDED when the server closes
 *   it; a live HLS playlist is reloaded every target duration instead.
 * - failure: IDLE, then onPlayerError(PlaybackException) whose cause is the
 *   HttpDataSource.InvalidResponseCodeException (code 2004) or the IOException (2001 network,
 *   2002 timeout, 2005 file not found, 2007 cleartext refused, 2000 other), 3003 for an
 *   unrecognised container.
 * All Player.Listener callbacks run on the main thread, in order (nested changes are queued).
 */
package androidx.media3.exoplayer

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.video.VideoFrameMetadataListener
import java.io.FileNotFoundException
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownServiceException

class ExoPlayer private constructor(
    private val dataSourceFactory: DataSource.Factory,
    private val tsCaptions: List<Format>,
    private val loadControl: DefaultLoadControl
) : Player {

    class Builder(private val context: Context) {
        private var mediaSourceFactory: DefaultMediaSourceFactory? = null
        private var loadControl: DefaultLoadControl? = null

        fun setMediaSourceFactory(mediaSourceFactory: DefaultMediaSourceFactory) = apply { this.mediaSourceFactory = mediaSourceFactory }
        fun setLoadControl(loadControl: DefaultLoadControl) = apply { this.loadControl = loadControl }
        fun build() = ExoPlayer(
            mediaSourceFactory?.dataSourceFactory ?: DefaultDataSource.Factory(context),
            mediaSourceFactory?.extractorsFactory?.tsSubtitleFormats.orEmpty(),
            loadControl ?: DefaultLoadControl.Builder().build()
        )
    }

    /**
     * Listener callbacks and the timer always run on the main looper here; the library's player
     * uses the looper of the thread that builds it and falls back to the main looper only when
     * that thread has none.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = ArrayList<Player.Listener>()
    private val pending = ArrayDeque<(Player.Listener) -> Unit>()
    private var delivering = false

    private var state = Player.STATE_IDLE
    private var item: MediaItem? = null
    private var info: StreamInfo? = null
    private var groups: List<TrackGroup> = emptyList()
    private var tracks = Tracks.EMPTY
    private var parameters = TrackSelectionParameters()
    private var loader: Loader? = null
    /** Bumped whenever a load is abandoned, so its late results are dropped. */
    private var generation = 0
    private var released = false
    private var reportedPlaying = false
    /** Live stream that stopped delivering data after being READY. */
    private var rebuffering = false
    private var frameListener: VideoFrameMetadataListener? = null
    /** Position when the clock last stopped; the clock runs from clockStart while READY and playing. */
    private var positionMs = 0L
    private var clockStart = -1L
    private var playWhenReadyValue = false
    private var volumeValue = 1f

    // ---- Player ----

    override val playbackState get() = state
    override var playWhenReady: Boolean
        get() = playWhenReadyValue
        set(value) {
            if (released || value == playWhenReadyValue) return
            change {
                playWhenReadyValue = value
                emit { it.onPlayWhenReadyChanged(value, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) }
            }
        }
    override val isPlaying get() = state == Player.STATE_READY && playWhenReadyValue
    override val currentMediaItem get() = item
    override val currentPosition: Long
        get() {
            val position = if (clockStart >= 0) positionMs + (SystemClock.elapsedRealtime() - clockStart) else positionMs
            return duration.let { if (it != C.TIME_UNSET) position.coerceAtMost(it) else position }
        }
    /**
     * In this stub a live stream reports C.TIME_UNSET and counts as not seekable, while the
     * library gives a live HLS stream the duration of its current window and lets it seek within
     * that window.
     */
    override val duration get() = info?.durationMs ?: C.TIME_UNSET
    override val isCurrentMediaItemSeekable get() = info != null && duration != C.TIME_UNSET
    override val currentTracks get() = tracks
    override var trackSelectionParameters: TrackSelectionParameters
        get() = parameters
        set(value) {
            // Unlike the library, this stub sends no onTrackSelectionParametersChanged; listeners
            // only hear of a resulting change in the selected tracks.
            if (value == parameters) return
            parameters = value
            if (groups.isNotEmpty()) updateTracks()
        }
    /**
     * The library clamps the same way but also calls onVolumeChanged; this stub only stores the
     * value.
     */
    override var volume: Float
        get() = volumeValue
        set(value) { volumeValue = value.coerceIn(0f, 1f) }

    /** Format of the selected video track, null while idle or without video. */
    val videoFormat: Format? get() = if (state == Player.STATE_IDLE) null else selected(C.TRACK_TYPE_VIDEO)
    /** Format of the selected audio track, null while idle or without audio. */
    val audioFormat: Format? get() = if (state == Player.STATE_IDLE) null else selected(C.TRACK_TYPE_AUDIO)

    override fun setMediaItem(mediaItem: MediaItem) = setMediaItem(mediaItem, 0L)

    /**
     * The library also sends onTimelineChanged and onMediaItemTransition when the item is
     * replaced; this stub sends neither.
     */
    override fun setMediaItem(mediaItem: MediaItem, startPositionMs: Long) {
        if (released) return
        cancelLoad()
        change {
            item = mediaItem
            info = null
            groups = emptyList()
            positionMs = startPositionMs.coerceAtLeast(0L)
            rebuffering = false
            clearTracks()
            // A prepared player loads the new item at once.
            if (state != Player.STATE_IDLE) {
                setState(Player.STATE_BUFFERING)
                startLoad()
            }
        }
    }

    override fun prepare() {
        if (released || state != Player.STATE_IDLE) return
        change {
            if (item == null) setState(Player.STATE_ENDED)
            else {
                setState(Player.STATE_BUFFERING)
                startLoad()
            }
        }
    }

    override fun play() { playWhenReady = true }
    override fun pause() { playWhenReady = false }

    override fun stop() {
        if (released) return
        cancelLoad()
        change {
            rebuffering = false
            clearTracks()
            setState(Player.STATE_IDLE)
        }
    }

    override fun release() {
        if (released) return
        cancelLoad()
        positionMs = currentPosition
        clockStart = -1
        released = true
        state = Player.STATE_IDLE
        handler.removeCallbacksAndMessages(null)
        listeners.clear()
        pending.clear()
        frameListener = null
    }

    /**
     * The library reports a seek through onPositionDiscontinuity; this stub only moves the stored
     * position and, from ENDED, switches straight to READY.
     */
    override fun seekTo(positionMs: Long) {
        if (released || item == null) return
        change {
            val end = duration
            this.positionMs = if (end != C.TIME_UNSET) positionMs.coerceIn(0L, end) else positionMs.coerceAtLeast(0L)
            if (state == Player.STATE_ENDED && end != C.TIME_UNSET && this.positionMs < end) setState(Player.STATE_READY)
        }
    }

    override fun addListener(listener: Player.Listener) {
        if (!released && listener !in listeners) listeners += listener
    }

    override fun removeListener(listener: Player.Listener) {
        listeners -= listener
    }

    fun setVideoFrameMetadataListener(listener: VideoFrameMetadataListener) {
        if (!released) frameListener = listener
    }

    fun clearVideoFrameMetadataListener(listener: VideoFrameMetadataListener) {
        if (frameListener === listener) frameListener = null
    }

    // ---- state machine ----

    /** Runs [block] with the clock stopped, then restarts it and reports isPlaying changes. */
    private fun change(block: () -> Unit) {
        positionMs = currentPosition
        clockStart = -1
        block()
        if (released) return
        if (isPlaying) clockStart = SystemClock.elapsedRealtime()
        if (isPlaying != reportedPlaying) {
            reportedPlaying = isPlaying
            val now = reportedPlaying
            emit { it.onIsPlayingChanged(now) }
        }
        handler.removeCallbacks(tick)
        if (isPlaying || rebuffering && state == Player.STATE_BUFFERING) handler.postDelayed(tick, frameIntervalMs())
    }

    private fun setState(next: Int) {
        if (next == state) return
        state = next
        emit { it.onPlaybackStateChanged(next) }
    }

    private fun emit(event: (Player.Listener) -> Unit) {
        pending.addLast(event)
        if (delivering) return
        delivering = true
        try {
            while (pending.isNotEmpty()) {
                val next = pending.removeFirst()
                listeners.toList().forEach { if (!released) next(it) }
            }
        } finally {
            delivering = false
        }
    }

    private fun frameIntervalMs(): Long =
        selected(C.TRACK_TYPE_VIDEO)?.frameRate?.takeIf { it > 0f && it.isFinite() }
            ?.let { (1000f / it).toLong().coerceIn(5L, 1000L) } ?: 100L

    /** Main-thread timer: frames and clock checks while playing, data checks while rebuffering. */
    private val tick: Runnable = object : Runnable {
        override fun run() {
            if (released) return
            val load = loader
            if (isPlaying) {
                val end = duration
                if (end != C.TIME_UNSET && currentPosition >= end) {
                    change { setState(Player.STATE_ENDED) }
                    return
                }
                if (end == C.TIME_UNSET && load != null && load.starved()) {
                    change { rebuffering = true; setState(Player.STATE_BUFFERING) }
                    return
                }
                val format = selected(C.TRACK_TYPE_VIDEO)
                val listener = frameListener
                if (format != null && listener != null)
                    // The library calls this once per decoded frame on its playback thread; here
                    // the call comes from the main-thread timer, every 100 ms when the frame rate
                    // is unknown, and passes a null MediaFormat.
                    listener.onVideoFrameAboutToBeRendered(currentPosition * 1000, System.nanoTime(), format, null)
            } else if (rebuffering && state == Player.STATE_BUFFERING) {
                if (load == null || !load.starved()) {
                    change { rebuffering = false; setState(Player.STATE_READY) }
                    return
                }
            } else return
            handler.postDelayed(this, frameIntervalMs())
        }
    }

    // ---- tracks ----

    private fun selected(type: Int): Format? = tracks.groups.firstNotNullOfOrNull { group ->
        if (group.type != type) null
        else (0 until group.length).firstOrNull(group::isTrackSelected)?.let(group::getTrackFormat)
    }

    private fun clearTracks() {
        if (tracks.groups.isEmpty()) return
        tracks = Tracks.EMPTY
        emit { it.onTracksChanged(Tracks.EMPTY) }
    }

    /** Marks the selected tracks: overrides, else the first video and audio track, and a text
     * track only by default (selectTextByDefault) or when forced; disabled types select nothing. */
    private fun updateTracks() {
        val text = groups.filter { it.type == C.TRACK_TYPE_TEXT }
            .flatMap { group -> (0 until group.length).map { group to it } }
        val defaultText = if (parameters.selectTextByDefault) {
            text.firstOrNull { (g, i) -> g.getFormat(i).selectionFlags and C.SELECTION_FLAG_DEFAULT != 0 } ?: text.firstOrNull()
        } else text.firstOrNull { (g, i) -> g.getFormat(i).selectionFlags and C.SELECTION_FLAG_FORCED != 0 }
        val next = groups.map { group ->
            val chosen = BooleanArray(group.length)
            val override = parameters.overrides[group.type]?.takeIf { o -> groups.any { it === o.mediaTrackGroup } }
            when {
                group.type in parameters.disabledTrackTypes -> Unit
                override != null -> if (override.mediaTrackGroup === group && override.trackIndex in 0 until group.length) chosen[override.trackIndex] = true
                group.type == C.TRACK_TYPE_TEXT -> defaultText?.takeIf { it.first === group }?.let { chosen[it.second] = true }
                // The first track of the first group of a type is chosen; the library's
                // DefaultTrackSelector instead ranks tracks by their formats and by what the
                // device can play.
                groups.first { it.type == group.type } === group -> chosen[0] = true
            }
            // Every track is reported as supported, where the library asks its renderers whether
            // each format can be played.
            Tracks.Group(group, BooleanArray(group.length) { true }, chosen)
        }
        val same = next.size == tracks.groups.size && next.indices.all { i ->
            val a = next[i]; val b = tracks.groups[i]
            a.mediaTrackGroup === b.mediaTrackGroup && (0 until a.length).all { a.isTrackSelected(it) == b.isTrackSelected(it) }
        }
        if (same) return
        val updated = Tracks(next)
        tracks = updated
        emit { it.onTracksChanged(updated) }
    }

    // ---- loading ----

    private fun startLoad() {
        val uri = item?.localConfiguration?.uri ?: return
        loader = Loader(generation, uri).also { it.start() }
    }

    private fun cancelLoad() {
        generation++
        loader?.cancel()
        loader = null
    }

    private fun onPrepared(load: Int, described: StreamInfo) {
        if (load != generation || released) return
        change {
            info = described
            groups = described.groups.map { TrackGroup(*it.toTypedArray()) }
            if (described.durationMs != C.TIME_UNSET) positionMs = positionMs.coerceAtMost(described.durationMs)
            updateTracks()
            setState(Player.STATE_READY)
        }
    }

    private fun onEnded(load: Int) {
        if (load != generation || released || state == Player.STATE_IDLE) return
        change { rebuffering = false; setState(Player.STATE_ENDED) }
    }

    private fun onLoadError(load: Int, cause: Throwable) {
        if (load != generation || released) return
        loader = null
        generation++
        val error = cause as? PlaybackException ?: PlaybackException(cause.message ?: cause.javaClass.simpleName, cause, errorCode(cause))
        change {
            rebuffering = false
            setState(Player.STATE_IDLE)
        }
        // The library also calls onPlayerErrorChanged and keeps the error for getPlayerError; this
        // stub only sends onPlayerError.
        emit { it.onPlayerError(error) }
    }

    private fun errorCode(cause: Throwable) = when (cause) {
        is HttpDataSource.InvalidResponseCodeException -> PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
        is SocketTimeoutException -> PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
        is UnknownServiceException -> PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED
        is FileNotFoundException -> PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND
        is SecurityException -> PlaybackException.ERROR_CODE_IO_NO_PERMISSION
        is IOException -> if (item?.localConfiguration?.uri?.scheme?.startsWith("http") == true)
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED else PlaybackException.ERROR_CODE_IO_UNSPECIFIED
        else -> PlaybackException.ERROR_CODE_UNSPECIFIED
    }

    /** Fetches one media item on its own thread and posts what it finds to the main thread. */
    private inner class Loader(private val load: Int, private val uri: Uri) : Thread("ExoPlayer stand-in loader") {
        @Volatile private var canceled = false
        @Volatile private var source: DataSource? = null
        /** Last time data arrived (or reading was held back on purpose), System.nanoTime(). */
        @Volatile private var lastProgress = System.nanoTime()

        init { isDaemon = true }

        fun cancel() {
            canceled = true
            source?.close()
            interrupt()
        }

        fun starved() = System.nanoTime() - lastProgress > loadControl.bufferForPlaybackMs * 1_000_000L

        private fun post(action: () -> Unit) {
            if (!canceled) handler.post(action)
        }

        override fun run() {
            var opened: DataSource? = null
            try {
                val first = dataSourceFactory.createDataSource()
                opened = first
                source = first
                if (canceled) return
                val length = first.open(uri)
                val contentType = first.responseHeaders.entries
                    .firstOrNull { it.key.equals("Content-Type", ignoreCase = true) }?.value?.firstOrNull()
                val probe = ByteArray(PROBE_BYTES)
                var size = 0
                var ended = false
                val began = System.nanoTime()
                while (size < probe.size && !canceled && (size == 0 || System.nanoTime() - began < PROBE_NANOS)) {
                    val n = first.read(probe, size, probe.size - size)
                    if (n == C.RESULT_END_OF_INPUT) { ended = true; break }
                    size += n
                }
                lastProgress = System.nanoTime()
                if (canceled) return
                var described = StreamProbe.describe(probe, size, contentType, length, tsCaptions)
                var playlist: Uri? = if (described.mediaPlaylist != null) uri else null
                described.masterVariant?.let { variant ->
                    first.close()
                    val media = Uri.parse(URI(uri.toString()).resolve(variant).toString())
                    val (durationMs, target) = StreamProbe.mediaPlaylist(fetchText(media))
                    described = StreamInfo(described.groups, durationMs, described.bitsPerSecond, "", null, target)
                    playlist = media
                }
                val result = described
                post { onPrepared(load, result) }
                when {
                    result.durationMs != C.TIME_UNSET -> Unit
                    playlist != null -> reloadPlaylist(playlist!!, result.targetDurationMs)
                    ended -> post { onEnded(load) }
                    else -> drain(first, size.toLong(), result.bitsPerSecond)
                }
            } catch (e: Throwable) {
                if (!canceled) post { onLoadError(load, e) }
            } finally {
                opened?.close()
                source?.close()
            }
        }

        private fun fetchText(target: Uri): String {
            val s = dataSourceFactory.createDataSource()
            source = s
            try {
                s.open(target)
                val out = java.io.ByteArrayOutputStream()
                val buffer = ByteArray(16 * 1024)
                while (!canceled) {
                    val n = s.read(buffer, 0, buffer.size)
                    if (n == C.RESULT_END_OF_INPUT) break
                    out.write(buffer, 0, n)
                }
                return out.toString("UTF-8")
            } finally {
                s.close()
            }
        }

        /** Live HLS: reload the media playlist; ENDLIST ends the stream, a failed reload is an error. */
        private fun reloadPlaylist(target: Uri, intervalMs: Long) {
            while (!canceled) {
                sleep(intervalMs)
                val (durationMs, _) = StreamProbe.mediaPlaylist(fetchText(target))
                lastProgress = System.nanoTime()
                if (durationMs != C.TIME_UNSET) { post { onEnded(load) }; return }
            }
        }

        /** Live progressive stream: keep reading, at most maxBufferMs ahead of real time. */
        private fun drain(opened: DataSource, already: Long, bitsPerSecond: Long) {
            val buffer = ByteArray(64 * 1024)
            val bytesPerMs = bitsPerSecond / 8000.0
            val began = System.nanoTime()
            var total = already
            while (!canceled) {
                val elapsedMs = (System.nanoTime() - began) / 1_000_000.0
                if (total > bytesPerMs * (elapsedMs + loadControl.maxBufferMs)) {
                    lastProgress = System.nanoTime()
                    sleep(50)
                    lastProgress = System.nanoTime()
                    continue
                }
                val n = opened.read(buffer, 0, buffer.size)
                if (n == C.RESULT_END_OF_INPUT) { post { onEnded(load) }; return }
                total += n
                lastProgress = System.nanoTime()
            }
        }
    }

    private companion object {
        const val PROBE_BYTES = 188 * 1024
        const val PROBE_NANOS = 1_500_000_000L
    }
}
