/*
 * Builds and tears down the app's ExoPlayers and starts live playback on a surface. newPlayer
 * reads through OkHttp (live calls tracked by a LivePlaybackHttp so release cancels them), applies
 * the buffer setting and attaches a RecoveryListener paced by the reconnect setting. playLiveOn
 * starts or keeps the live stream of a channel on a surface (the guide preview) and watches its
 * frames with NoPictureCheck; recoverLive repairs a frozen output once by moving the player to a
 * new PlayerView. installPlaybackFeedback puts a buffering indicator and the status text of
 * publishPlaybackStatus over a PlayerView.
 */
package com.cyterix.easyplayer

import android.os.SystemClock
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.video.VideoFrameMetadataListener
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import okhttp3.OkHttpClient

/** Each player's stall recovery (its RecoveryListener's recoverStall), used by NoPictureCheck. */
val liveStallRecovery: MutableMap<ExoPlayer, () -> Unit> = WeakHashMap()

/** What releaseStream must undo for a player: its live HTTP, frame listener and feedback views. */
private class PlayerParts(val http: LivePlaybackHttp?) {
    var frames: VideoFrameMetadataListener? = null
    var feedback: Pair<View, TextView>? = null
    var feedbackListener: Player.Listener? = null
}

private val parts = WeakHashMap<ExoPlayer, PlayerParts>()
private val vodHttp by lazy { OkHttpClient() }

fun NNActivity.streamUrl(channel: Channel, type: String): String =
    net.stream(account!!, channel, type, prefs.getBoolean("hls", false))

fun NNActivity.reconnectAttempts(): Int = PlayerTuning.reconnectAttempts(prefs.getInt("reconnect_attempts", 3))

/** 0 fill, 1 fit (the default), 2 zoom. */
fun NNActivity.pictureSizingIndex(): Int = prefs.getInt("picture_sizing_v1", 1).takeIf { it in 0..2 } ?: 1

fun pictureResizeMode(activity: NNActivity): Int = listOf(
    AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_ZOOM
)[activity.pictureSizingIndex()]

/** A TextureView output, so the live host can animate between the preview and full screen. */
fun preferTextureLiveOutput(activity: NNActivity): Boolean = true

fun livePreviewView(activity: NNActivity, parent: ViewGroup, texture: Boolean): PlayerView =
    (if (texture) LayoutInflater.from(activity).inflate(R.layout.nn_live_preview, parent, false) as PlayerView
    else PlayerView(activity)).apply {
        useController = false
        isFocusable = false
    }

/** A player of the full screen, the preview or Multiview; the others are stale. */
fun currentPlayer(activity: NNActivity, player: ExoPlayer): Boolean =
    activity.player === player || player in activity.multiPlayers

fun publishPlaybackStatus(activity: NNActivity, player: ExoPlayer, message: String?) {
    val status = parts[player]?.feedback?.second ?: return
    status.text = message.orEmpty()
    status.visibility = if (message == null) View.GONE else View.VISIBLE
}

fun isCurrentLive(activity: NNActivity, stream: ExoPlayer, output: Ref.ObjectRef<PlayerView?>): Boolean =
    activity.player === stream && output.element?.player === stream

fun stopLiveWatching(watching: Ref.BooleanRef, stream: ExoPlayer, frames: VideoFrameMetadataListener) {
    watching.element = false
    stream.clearVideoFrameMetadataListener(frames)
}

/**
 * Repairs a live output whose frames stopped while the stream is ready: once per playback, the
 * player moves to a new PlayerView in the same host and the frame clock starts again. A stream
 * that played without a picture still counts as watched for the history.
 */
fun recoverLive(
    output: Ref.ObjectRef<PlayerView?>,
    allowRecovery: Boolean,
    repairedOutput: Ref.BooleanRef,
    activity: NNActivity,
    stream: ExoPlayer,
    lastFrame: AtomicLong,
    progressWatch: VideoProgressWatch,
    started: Ref.BooleanRef,
    recordHistory: Boolean,
    channel: Channel
): Boolean {
    val old = output.element ?: return false
    val host = old.parent as? LiveVideoHost ?: return false
    if (!allowRecovery || repairedOutput.element || stream.playbackState != Player.STATE_READY) return false
    repairedOutput.element = true
    ErrorLog.event("Live picture stopped; output rebuilt for ${channel.name}")
    if (!started.element) {
        started.element = true
        if (recordHistory) activity.remember(channel, "live", history = true)
    }
    val replacement = livePreviewView(activity, host, preferTextureLiveOutput(activity))
    replacement.resizeMode = old.resizeMode
    old.player = null
    host.replaceVideo(replacement)
    replacement.player = stream
    if (activity.primaryVideo === old) activity.primaryVideo = replacement
    output.element = replacement
    activity.installPlaybackFeedback(replacement, stream)
    lastFrame.set(0L)
    progressWatch.reset()
    return true
}

/**
 * A configured player: OkHttp with the provider's user agent, the buffer setting, TS captions,
 * and a RecoveryListener that reports its status to onStatus and tries fallback sources first.
 */
fun NNActivity.newPlayer(
    live: Boolean,
    fallback: ((PlaybackException) -> MediaItem?)? = null,
    onStatus: ((String?) -> Unit)? = null
): ExoPlayer {
    val http = if (live) LivePlaybackHttp() else null
    val upstream = OkHttpDataSource.Factory(http?.client ?: vodHttp).setUserAgent(net.userAgent)
    val sources = DefaultMediaSourceFactory(DefaultDataSource.Factory(this, upstream), captionExtractors())
    val builder = ExoPlayer.Builder(this).setMediaSourceFactory(sources)
    val seconds = PlayerTuning.bufferSeconds(prefs.getInt("stream_buffer_seconds", 0))
    // 0 keeps the player's own buffer sizes.
    if (seconds > 0) builder.setLoadControl(
        DefaultLoadControl.Builder().setBufferDurationsMs(seconds * 1000, seconds * 1000, 2_500, 5_000).build()
    )
    val stream = builder.build()
    parts[stream] = PlayerParts(http)
    val recovery = RecoveryListener(stream, this, ReconnectBudget(reconnectAttempts()), live, onStatus, fallback)
    stream.addListener(recovery)
    liveStallRecovery[stream] = recovery::recoverStall
    return stream
}

/** Stops a player for good: its timers, stall entry, frame listener, HTTP calls and views. */
fun NNActivity.releaseStream(player: ExoPlayer) {
    handler.removeCallbacksAndMessages(player)
    liveStallRecovery.remove(player)
    parts.remove(player)?.let { part ->
        part.frames?.let(player::clearVideoFrameMetadataListener)
        part.http?.cancel()
        part.feedback?.let { (spinner, status) -> listOf(spinner, status).forEach { (it.parent as? ViewGroup)?.removeView(it) } }
    }
    player.release()
    if (this.player === player) this.player = null
}

/** A buffering indicator and the stream status text over video, for player. */
fun NNActivity.installPlaybackFeedback(video: PlayerView, player: ExoPlayer) {
    val part = parts.getOrPut(player) { PlayerParts(null) }
    part.feedback?.let { (spinner, status) -> listOf(spinner, status).forEach { (it.parent as? ViewGroup)?.removeView(it) } }
    part.feedbackListener?.let(player::removeListener)
    val scale = (ui.height / 720f).coerceAtLeast(.5f)
    val spinner = ProgressBar(this).apply {
        isIndeterminate = true
        visibility = if (player.playbackState == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
    }
    val status = label(this, "", 20f * scale, true).apply {
        gravity = Gravity.CENTER
        visibility = View.GONE
        setShadowLayer(6f, 0f, 2f, 0xCC000000.toInt())
    }
    video.addView(spinner, FrameLayout.LayoutParams((56 * scale).toInt(), (56 * scale).toInt(), Gravity.CENTER))
    video.addView(status, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER).apply { topMargin = (90 * scale).toInt() })
    val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            spinner.visibility = if (playbackState == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
        }
    }
    player.addListener(listener)
    part.feedback = spinner to status
    part.feedbackListener = listener
}

/**
 * Watches a live stream's frames: the first frame records the channel in the history when asked,
 * and NoPictureCheck runs every second while the stream stays the current live one.
 */
internal fun NNActivity.watchLive(stream: ExoPlayer, video: PlayerView, channel: Channel, recordHistory: Boolean) {
    val watching = Ref.BooleanRef().apply { element = true }
    val started = Ref.BooleanRef()
    val lastFrame = AtomicLong(0L)
    val output = Ref.ObjectRef<PlayerView?>().apply { element = video }
    val frames = VideoFrameMetadataListener { _, _, _, _ ->
        lastFrame.set(SystemClock.uptimeMillis())
        if (!started.element) {
            started.element = true
            if (recordHistory) handler.post { remember(channel, "live", history = true) }
        }
    }
    stream.setVideoFrameMetadataListener(frames)
    parts.getOrPut(stream) { PlayerParts(null) }.frames = frames
    val check = NoPictureCheck(watching, stream, VideoProgressWatch(), lastFrame, this, output, frames, true, Ref.BooleanRef(), started, recordHistory, channel)
    handler.postAtTime(check, stream, SystemClock.uptimeMillis() + 1_000L)
}

private fun ExoPlayer.playingUri(): String? = currentMediaItem?.localConfiguration?.uri?.toString()

/** True while the live player exists and plays this channel. */
fun NNActivity.hasLivePlayer(channel: Channel): Boolean {
    val stream = player ?: return false
    if (account == null || chosenChannel?.id != channel.id) return false
    return stream.playingUri() == streamUrl(channel, "live")
}

/**
 * Plays a channel's live stream on surface (the guide preview); a player already playing that
 * stream is kept. inspect records the channel in the history once its picture starts, and
 * resumeLivePreview remembers the channel so the guide can resume it after full screen.
 */
fun NNActivity.playLiveOn(surface: PlayerView, channel: Channel, inspect: Boolean = true, resumeLivePreview: Boolean = false) {
    if (account == null) return
    val url = streamUrl(channel, "live")
    if (resumeLivePreview) this.resumeLivePreview = channel
    val old = player
    // The preview is not a full-screen playback.
    fullType = ""
    if (old != null && LivePlaybackIdentity.canReuse(chosenChannel?.id, channel.id, old.playingUri(), url)) {
        primaryVideo = surface
        surface.player = old
        installPlaybackFeedback(surface, old)
        return
    }
    endPlayback()
    chosenChannel = channel
    val stream = newPlayer(true)
    player = stream
    primaryVideo = surface
    surface.player = stream
    installPlaybackFeedback(surface, stream)
    configureCaptions(stream, captionKey(channel, "live"))
    stream.setMediaItem(MediaItem.fromUri(url))
    stream.prepare()
    stream.play()
    watchLive(stream, surface, channel, inspect)
}

/**
 * Ends the current playback: saves the resume point of a video, releases the player and hides the
 * video host (keepHost false removes it, so the next playback gets a new one).
 */
fun NNActivity.stopPlayback(keepHost: Boolean = true) {
    endPlayback()
    val host = primaryVideo?.parent as? LiveVideoHost ?: ui.videoLayer.getChildAt(0) as? LiveVideoHost
    if (keepHost) host?.visibility = View.GONE
    else {
        host?.let { ui.videoLayer.removeView(it) }
        primaryVideo = null
    }
}

private fun NNActivity.endPlayback() {
    saveVodProgress?.invoke()
    saveVodProgress = null
    player?.let { releaseStream(it) }
    player = null
    controls = null
    fullType = ""
}
