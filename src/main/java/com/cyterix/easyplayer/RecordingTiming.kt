/*
 * When a recording ends: at the end of the current programme, or a fixed number of minutes after
 * it was started. The menu checks the remaining time before starting, and RecordingService stops
 * writing once it reaches zero.
 */
package com.cyterix.easyplayer

sealed class RecordingTiming {
    abstract fun remainingMillis(now: Long): Long

    /** Until the programme's end (epoch milliseconds). */
    class ProgrammeEnd(val end: Long) : RecordingTiming() {
        override fun remainingMillis(now: Long): Long = end - now
    }

    /** For minutes from startedAt. */
    class Fixed(val minutes: Int, val startedAt: Long = System.currentTimeMillis()) : RecordingTiming() {
        override fun remainingMillis(now: Long): Long = startedAt + minutes * 60_000L - now
    }
}
