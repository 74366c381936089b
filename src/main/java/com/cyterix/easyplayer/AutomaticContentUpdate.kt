/*
 * Automatic content updates: when the signed-in playlist's last update attempt is older than the
 * chosen interval (prefs content_update_hours), a silent update starts. The first check of a
 * playlist only records the time, since its content was just loaded. While the app is in the
 * foreground the next check is queued for when the interval runs out.
 */
package com.cyterix.easyplayer

import android.os.SystemClock

private const val checkToken = "content-update-check"

fun NNActivity.checkAutomaticContentUpdate() {
    handler.removeCallbacksAndMessages(checkToken)
    val signedIn = account ?: return
    if (demo) return
    val key = "content_update_attempt_${accountIdentity(signedIn)}"
    val now = System.currentTimeMillis()
    val hours = prefs.getInt("content_update_hours", 6)
    if (prefs.getLong(key, 0L) <= 0L) prefs.edit().putLong(key, now).apply()
    val last = prefs.getLong(key, now)
    val due = ContentUpdateSchedule.due(now, last, hours)
    if (due) startContentUpdate(automatic = true)
    val elapsed = if (due || now < last) 0L else now - last
    handler.postAtTime({ if (contentUpdateForeground) checkAutomaticContentUpdate() }, checkToken,
        SystemClock.uptimeMillis() + ContentUpdateSchedule.intervalMillis(hours) - elapsed)
}
