/*
 * Checks once a second whether a live stream's video frames have stopped advancing and, if so,
 * tries to repair the output or hands over to the stream's stall recovery. Each run reposts itself
 * on the activity's handler with the stream as token. The loop ends when the stream stops being
 * the current live one or the watching flag is cleared. The Ref and AtomicLong parameters hold
 * state shared with the code that creates this check.
 */
package com.cyterix.easyplayer

import android.os.SystemClock
import androidx.media3.common.C.TRACK_TYPE_VIDEO
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.video.VideoFrameMetadataListener
import androidx.media3.ui.PlayerView
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref

internal class NoPictureCheck(
    private val watching: Ref.BooleanRef,
    private val stream: ExoPlayer,
    private val progressWatch: VideoProgressWatch,
    private val lastFrame: AtomicLong,
    private val activity: NNActivity,
    private val output: Ref.ObjectRef<PlayerView?>,
    private val frames: VideoFrameMetadataListener,
    private val allowRecovery: Boolean,
    private val repairedOutput: Ref.BooleanRef,
    private val started: Ref.BooleanRef,
    private val recordHistory: Boolean,
    private val channel: Channel
) : Runnable {
    override fun run() {
        // Once the stream is no longer current, watching is shut down and nothing is reposted,
        // which ends the loop.
        if (!isCurrentLive(activity, stream, output)) {
            stopLiveWatching(watching, stream, frames)
            return
        }
        // A cleared flag also ends the loop, because this return skips the repost.
        if (!watching.element) return
        val now = SystemClock.uptimeMillis()
        // Only count a stall while video frames are expected to advance.
        val active = stream.playWhenReady &&
            stream.playbackState in listOf(Player.STATE_READY, Player.STATE_BUFFERING)
        val hasVideo = stream.currentTracks.isTypeSelected(TRACK_TYPE_VIDEO)
        if (progressWatch.stalled(now, lastFrame.get(), active && hasVideo)) {
            // While buffering, or when the output cannot be repaired, fall back to the stall recovery.
            if (stream.playbackState == Player.STATE_BUFFERING ||
                !recoverLive(
                    output,
                    allowRecovery,
                    repairedOutput,
                    activity,
                    stream,
                    lastFrame,
                    progressWatch,
                    started,
                    recordHistory,
                    channel
                )
            )
                // If liveStallRecovery has no entry for this stream, nothing is done here.
                liveStallRecovery[stream]?.invoke()
            // Resetting after handling keeps the same stall from triggering again on the next
            // tick.
            progressWatch.reset()
        }
        // The next tick is timed one second from the start of this one.
        activity.handler.postAtTime(this, stream, now + 1_000L)
    }
}
