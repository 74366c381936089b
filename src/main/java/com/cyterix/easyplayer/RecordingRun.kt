/*
 * Holds one recording's fixed inputs plus a random 8-character id and a start time, which together
 * name its file. stopping is volatile so a stop request set on one thread is seen by another.
 */
package com.cyterix.easyplayer

import java.util.UUID

/** State of one active recording. */
internal class RecordingRun(
    val playlist: String,
    val title: String,
    val url: String,
    val agent: String,
    val timing: RecordingTiming
) {
    val id: String = UUID.randomUUID().toString().take(8)
    @Volatile
    var stopping = false
    val started: Long = System.currentTimeMillis()

    /** Storage-safe name built from the start time, the id and the sanitized title. */
    val fileName: String = "${started}_${id}_${RecordingPolicy.safeTitle(title)}"
}
