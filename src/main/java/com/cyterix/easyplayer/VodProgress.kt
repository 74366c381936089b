/*
 * One saved resume point for a video item, with its series.
 */
package com.cyterix.easyplayer

import android.content.SharedPreferences
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import org.json.JSONArray
import org.json.JSONObject

data class VodProgress(
    val type: String,
    val id: String,
    val seriesId: String,
    val position: Long,
    val duration: Long,
)

/*
 * Stores resume bookmarks for on-demand video as one JSON array in shared preferences, newest
 * first. trackVodProgress routes a player listener and a 15-second repeating handler task into a
 * local save that consults VodResumePolicy and rewrites the array; vodProgress reads it back.
 */
private fun NNActivity.progressKey() = "vod_progress_v1_${key()}"

/**
 * Any parse failure yields an empty list; entries under 10 seconds are dropped, matching the
 * policy's minimum.
 */
fun NNActivity.vodProgress(storageKey: String = progressKey()): List<VodProgress> = runCatching {
    JSONArray(prefs.getString(storageKey, "[]")).objects()
        .filter { it.optLong("position") >= 10_000L }
        .map {
            VodProgress(
                it.optString("type"),
                it.optString("id"),
                it.optString("series"),
                it.optLong("position"),
                it.optLong("duration"),
            )
        }
}.getOrDefault(emptyList())

fun NNActivity.resumePoint(type: String, id: String) =
    vodProgress().firstOrNull { it.type == type && it.id == id }

private fun NNActivity.writeProgress(storageKey: String, items: List<VodProgress>) {
    prefs.edit().putString(storageKey, JSONArray(items.map {
        JSONObject()
            .put("type", it.type).put("id", it.id).put("series", it.seriesId)
            .put("position", it.position).put("duration", it.duration)
    }).toString()).apply()
}

fun NNActivity.clearVodProgress(type: String, id: String) {
    val storageKey = progressKey()
    writeProgress(storageKey, vodProgress(storageKey).filterNot { it.type == type && it.id == id })
}

fun NNActivity.trackVodProgress(stream: ExoPlayer, item: Channel, type: String, seriesId: String) {
    if (demo) return
    val storageKey = progressKey()
    var started = false
    var saved = Long.MIN_VALUE
    fun save(completed: Boolean = false) {
        // Nothing is saved until playback has actually started once.
        if (!started) return
        // An unknown or non-positive duration becomes 0, which turns off the policy's near-end
        // clearing.
        val duration = stream.duration.takeIf { it != C.TIME_UNSET && it > 0 } ?: 0L
        val position = stream.currentPosition
        val bookmark = VodResumePolicy.bookmark(
            position,
            duration,
            stream.isCurrentMediaItemSeekable,
            completed,
        ) ?: return
        // Skips rewriting an unchanged bookmark; the MIN_VALUE start lets the first one through.
        if (bookmark == saved) return
        val old = vodProgress(storageKey).filterNot { it.type == type && it.id == item.id }
        // An empty seriesId keeps the series recorded on the item's previous entry.
        val series = seriesId.ifEmpty {
            vodProgress(storageKey).firstOrNull { it.type == type && it.id == item.id }?.seriesId.orEmpty()
        }
        // A 0 bookmark only removes the item; otherwise it goes first and the list is capped at
        // 250 entries.
        val updated = if (bookmark == 0L) old
        else listOf(VodProgress(type, item.id, series, bookmark, duration)) + old.take(249)
        writeProgress(storageKey, updated)
        saved = bookmark
    }
    stream.addListener(
        object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) started = true
            }

            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) save(completed = true)
            }
        }
    )
    val task = object : Runnable {
        override fun run() {
            // Stops rescheduling once the activity's player is no longer this stream.
            if (player !== stream) return
            if (stream.isPlaying) save()
            handler.postAtTime(this, stream, SystemClock.uptimeMillis() + 15000)
        }
    }
    handler.postAtTime(task, stream, SystemClock.uptimeMillis() + 15000)
    // Stores a closure that saves immediately, counting an ended player as completed.
    saveVodProgress = { save(completed = stream.playbackState == Player.STATE_ENDED) }
}

/**
 * Milliseconds to H:MM:SS from one hour up, else M:SS: 3,725,000 gives 1:02:05, 125,000 gives
 * 2:05.
 */
fun resumeTime(position: Long): String {
    val seconds = position / 1000
    return if (seconds >= 3600) "%d:%02d:%02d".format(
        seconds / 3600,
        seconds / 60 % 60,
        seconds % 60,
    ) else "%d:%02d".format(seconds / 60, seconds % 60)
}
