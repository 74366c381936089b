package com.cyterix.easyplayer

class VideoProgressWatch {
    private var armedAt: Long? = null

    fun reset() { armedAt = null }

    // True when no progress was seen within the timeout; a longer timeout applies before the first frame.
    fun stalled(now: Long, lastFrame: Long, active: Boolean): Boolean {
        if (!active) {
            reset()
            return false
        }
        val since = armedAt ?: now.also { armedAt = it }
        return now - maxOf(since, lastFrame) >= if (lastFrame > 0L) 15_000L else 30_000L
    }
}
