/*
 * Only 12 gives 12-hour intervals, otherwise 6; due needs a prior attempt and non-backward clock.
 */
package com.cyterix.easyplayer

object ContentUpdateSchedule {
    fun hours(value: Int) = if (value == 12) 12 else 6
    fun intervalMillis(value: Int) = hours(value) * 60L * 60L * 1000L

    fun due(now: Long, lastAttempt: Long, value: Int) =
        lastAttempt > 0L && now >= lastAttempt && now - lastAttempt >= intervalMillis(value)
}
