/*
 * Watches an ExoPlayer and turns playback errors, long live-stream buffering and unexpected live
 * endings into delayed reconnect attempts paced by a ReconnectBudget. Player callbacks re-arm two
 * timers on the activity's handler: a stall timer that calls failure when a live stream buffers
 * too long, and a stability timer that resets the budget after 30 seconds of steady playback.
 * failure schedules at most one reload at a time and keeps it in retry; while it waits, further
 * errors and stalls are ignored. Status text goes both to publishPlaybackStatus and to
 * onRetryStatus.
 */
package com.cyterix.easyplayer

import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer

internal class RecoveryListener(
    private val player: ExoPlayer,
    private val activity: NNActivity,
    private val budget: ReconnectBudget,
    private val live: Boolean,
    private val onRetryStatus: ((String?) -> Unit)?,
    private val fallbackMedia: ((PlaybackException) -> MediaItem?)?
) : Player.Listener {
    /**
     * When it fires, it checks the state again, so buffering that ended before the timeout does
     * nothing.
     */
    private val stall = Runnable {
        if (currentPlayer(activity, player) && player.playWhenReady && player.playbackState == Player.STATE_BUFFERING)
            failure(stalled = true)
    }
    private val stable = Runnable {
        if (currentPlayer(activity, player) && player.playbackState == Player.STATE_READY && player.isPlaying)
            budget.reset()
    }
    /**
     * Non-null means a reload is scheduled, which blocks further failures and keeps the stall
     * timer off.
     */
    private var retry: Runnable? = null
    /**
     * Set on first playback and never cleared; e.g. once true, buffering that starts at time t
     * fails at t + 10 s instead of t + 30 s.
     */
    private var hasPlayed = false

    private fun stablePlayback() {
        // Every call restarts the 30-second window, so the budget resets only after uninterrupted
        // playback.
        activity.handler.removeCallbacks(stable)
        if (currentPlayer(activity, player) && player.playbackState == Player.STATE_READY && player.isPlaying)
            activity.handler.postAtTime(stable, player, SystemClock.uptimeMillis() + 30_000L)
    }
    private fun watchBuffering() {
        activity.handler.removeCallbacks(stall)
        if (live &&
            currentPlayer(activity, player) &&
            retry == null &&
            player.playWhenReady &&
            player.playbackState == Player.STATE_BUFFERING
        )
            // Allow more time before playback has first started than after it.
            activity.handler.postAtTime(
                stall,
                player,
                SystemClock.uptimeMillis() + if (hasPlayed) 10_000L else 30_000L
            )
    }
    override fun onPlaybackStateChanged(state: Int) {
        ErrorLog.event("Playback state: $state", true)
        stablePlayback()
        // Reaching READY means recovery worked, so the pending reload is cancelled and the status
        // message is cleared.
        if (state == Player.STATE_READY) {
            retry?.let { activity.handler.removeCallbacks(it) }
            retry = null
            publishPlaybackStatus(activity, player, null)
            onRetryStatus?.invoke(null)
        }
        watchBuffering()
        // ENDED on a live stream is handled as a transient failure with no error, which leads to a
        // reconnect.
        if (state == Player.STATE_ENDED && live && currentPlayer(activity, player))
            failure()
    }
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) = watchBuffering()
    override fun onIsPlayingChanged(playing: Boolean) {
        if (playing) hasPlayed = true
        stablePlayback()
    }

    override fun onPlayerError(error: PlaybackException) {
        ErrorLog.record("Playback error code ${error.errorCode}", error)
        // An error while a reload is pending is only logged, because that reload will run anyway.
        if (retry != null) return
        // Try an alternative source before treating the error as a failure.
        if (currentPlayer(activity, player))
            // A fallback item replaces the source without spending any of the reconnect budget.
            fallbackMedia?.invoke(error)?.let {
                player.setMediaItem(it)
                player.prepare()
                return
            }
        failure(error)
    }

    fun recoverStall() = failure(stalled = true)
    private fun failure(error: PlaybackException? = null, stalled: Boolean = false) {
        // Cancelling both timers keeps a budget reset or a second stall from firing while the
        // reload waits.
        if (!currentPlayer(activity, player) || retry != null) return
        activity.handler.removeCallbacks(stable)
        activity.handler.removeCallbacks(stall)
        // Walks the cause chain, so an HTTP response code nested at any depth is found.
        val httpError = error?.let {
            generateSequence<Throwable>(it) { item -> item.cause }
                .filterIsInstance<HttpDataSource.InvalidResponseCodeException>().firstOrNull()
        }
        // A null error, which comes from a stall or a live ending, always counts as transient;
        // other errors qualify by HTTP status or by error code.
        val transient = error == null ||
            httpError?.responseCode in setOf(408, 429, 500, 502, 503, 504) ||
            error.errorCode in setOf(
                PlaybackException.ERROR_CODE_IO_UNSPECIFIED, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT, PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE,
                PlaybackException.ERROR_CODE_TIMEOUT
            ) ||
            (live && error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW)
        val item = player.currentMediaItem
        // Without a current media item there is nothing to reload, so the failure becomes final.
        var delay = if (transient && item != null) budget.nextDelayMillis() else null
        // Rate-limited responses wait at least 30 seconds.
        if (httpError?.responseCode == 429) delay = delay?.let { maxOf(it, 30_000L) }
        if (delay != null) {
            retry = Runnable {
                // Cleared first because watchBuffering only arms the stall timer when retry is
                // null.
                retry = null
                if (!currentPlayer(activity, player)) return@Runnable
                // If the item changed while waiting, the old one is not reloaded and only the
                // stall watch is re-armed.
                if (player.currentMediaItem !== item) {
                    watchBuffering()
                    return@Runnable
                }
                // Live streams reload at their default position, while on-demand items resume
                // where they were, clamped to at least 0.
                if (live) player.setMediaItem(requireNotNull(item))
                else player.setMediaItem(requireNotNull(item), player.currentPosition.coerceAtLeast(0L))
                player.prepare()
                watchBuffering()
            }
            val message = "Reconnecting · attempt ${budget.used} of ${budget.limit}"
            publishPlaybackStatus(activity, player, message)
            onRetryStatus?.invoke(message)
            activity.handler.postAtTime(retry!!, player, SystemClock.uptimeMillis() + delay)
            return
        }
        // Once no reload is scheduled, a stalled stream is stopped so it does not keep buffering;
        // other failures leave the player as it is.
        if (stalled) player.stop()
        val message = if (stalled) "The stream stopped responding"
        else InlinePlaybackError.message(httpError?.responseCode, error == null)
        publishPlaybackStatus(activity, player, message)
        onRetryStatus?.invoke(message)
    }
}
