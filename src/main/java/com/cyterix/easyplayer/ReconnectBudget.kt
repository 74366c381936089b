/*
 * Hands out at most limit reconnect delays that double with each use and stop growing at 16 s (1,
 * 2, 4, 8, 16, 16 s), then null until reset.
 */
package com.cyterix.easyplayer

/** Exponential reconnect schedule with a limited number of attempts. */
class ReconnectBudget(val limit: Int) {
    var used = 0
        private set

    init {
        require(limit >= 0)
    }

    /** Returns the next backoff in ms, or null once the failure budget is exhausted. */
    fun nextDelayMillis(): Long? {
        if (used >= limit) return null
        val delay = 1_000L shl used.coerceAtMost(4)
        used++
        return delay
    }

    /** Restores the full retry budget. */
    fun reset() {
        used = 0
    }
}
