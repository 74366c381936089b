/*
 * Adds two recording flows to NNActivity: a menu that starts or stops a live-channel recording,
 * and a screen that lists saved recordings. recordingOptions either offers to stop the running
 * recording, or lets the user pick "until end of show" (looked up in the guide) or a fixed length,
 * then builds a RecordingRun and hands it to RecordingService.start. showRecordings lists this
 * playlist's files and polls RecordingService every 750 ms to refresh the status line and stop
 * tile, reloading the list whenever the active run changes. Both capture revision on entry, and
 * their callbacks do nothing once it differs.
 */
package com.cyterix.easyplayer

import android.graphics.Color
import android.view.View
import android.widget.Toast
import java.io.File
import java.text.DateFormat
import java.util.Date

fun NNActivity.recordingOptions(channel: Channel, returnTo: () -> Unit = {}) {
    if (!recordingEnabled) { message("Recording is disabled."); return }
    val current = account
    if (demo || current == null) { message("Connect a playlist to record Live TV."); return }
    // Only one run is tracked through RecordingService.active, so a run from another playlist
    // blocks new recordings here.
    val playlist = accountIdentity(current); val active = RecordingService.active
    val token = revision
    // Returns to the caller only if the screen has not moved on since the menu opened.
    val dismissed = { if (revision == token) returnTo() }
    if (active != null) {
        if (active.playlist != playlist) { message("A recording is running in another playlist."); return }
        showChoiceMenu(active.title, listOf("Stop and save", "Open Recordings"), 0, dismissed) { if (it == 0) RecordingService.stop(active) else showRecordings() }; return
    }
    val durations = RecordingPolicy.durations
    // Labels from minutes, e.g. 30 gives "30 minutes", 60 gives "1 hour" and 120 gives "2 hours".
    val choices = durations.map { if (it < 60) "$it minutes" else if (it == 60) "1 hour" else "${it / 60} hours" }
    showChoiceMenu("Record ${channel.name}\nUses one additional provider connection", listOf("Until end of show") + choices, 0, dismissed) { choice ->
        if (revision != token || account != current || !recordingEnabled) return@showChoiceMenu
        if (choice == 0) {
            val unavailable = "The guide has no end time for the current show. Choose a timed recording instead."
            job({ dataGuide(channel) }, { programs ->
                val program = RecordingPolicy.currentProgramme(programs, System.currentTimeMillis())
                if (program == null) message(unavailable) else {
                    val title = program.title.ifBlank { channel.name }
                    val endTime = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(program.end))
                    showChoiceMenu("Record $title", listOf("Record until $endTime"), 0, dismissed) {
                        if (revision == token && account == current && recordingEnabled) {
                            val timing = RecordingTiming.ProgrammeEnd(program.end)
                            // The show can end while the confirmation menu is open, so remaining
                            // time is checked again at the moment of the choice.
                            if (timing.remainingMillis(System.currentTimeMillis()) <= 0) message("The programme has already ended.")
                            else {
                                val run = RecordingRun(
                                    playlist, title, net.stream(current, channel, "live", false), net.userAgent, timing)
                                val started = RecordingService.start(this@recordingOptions, run)
                                Toast.makeText(
                                    this@recordingOptions, if (started) "Recording started. Open Recordings to stop and save."
                                    else "Could not start recording.", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            }, { message("Could not load the guide. Choose a timed recording instead.") })
        } else {
            // Index 0 is "Until end of show", so the durations are offset by one; choice 2 picks
            // durations[1].
            val timing = RecordingTiming.Fixed(durations[choice - 1])
            if (timing.remainingMillis(System.currentTimeMillis()) <= 0) { message("The programme has already ended."); return@showChoiceMenu }
            val run = RecordingRun(playlist, channel.name, net.stream(current, channel, "live", false), net.userAgent, timing)
            val started = RecordingService.start(this, run)
            Toast.makeText(this, if (started) "Recording started. Open Recordings to stop and save." else "Could not start recording.", Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Drops everything up to the second underscore, so "123_x_News.ts" yields "News".
 */
private fun File.recordingName() = nameWithoutExtension.substringAfter('_').substringAfter('_')

fun NNActivity.showRecordings() {
    if (!recordingEnabled) { showHome(); return }
    scene("recordings", { showHome() }, { showRecordings() })
    val current = account; val playlist = if (demo || current == null) null else accountIdentity(current)
    val status = title(stage, "", 24, 105, ui.dw - 300, 66, 22f, false, Color.LTGRAY)
    val stop = tile(stage, "Stop and save", "record", ui.dw - 252, 109, 228, 55) {
        // Does nothing when the running recording belongs to another playlist.
        RecordingService.active?.takeIf { it.playlist == playlist }?.let(RecordingService::stop)
    }
    val rows = list(stage, 24, 197, ui.dw - 48, ui.dh - 225 + stage.contentTopOffset)
    var files = emptyList<File>(); val token = revision
    // Lists this playlist's saved recordings, newest first, leaving out the one still being written.
    fun reload(active: RecordingRun?) = job({
        // Keeps .ts and .part files, skips the file still being written, and skips anything
        // shorter than three 188-byte transport stream packets (564 bytes). Sorting by name gives
        // time order because names start with a millisecond timestamp.
        if (playlist == null) emptyList<File>() else recordingDirectory(this, playlist).listFiles().orEmpty()
            .filter { it.isFile && it.extension in listOf("ts", "part") && it.nameWithoutExtension != active?.fileName && it.length() >= RecordingPolicy.PROBE_SIZE }
            .sortedByDescending { it.name }
    }, {
        // The selected file is captured before the list is replaced, so the same file stays
        // selected when positions shift.
        val selected = files.getOrNull(rows.selectedItemPosition); files = it
        rows.adapter = adapter(files.map {
            val started = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(Date(it.name.substringBefore('_').toLongOrNull() ?: it.lastModified()))
            it.recordingName() + "\n$started" + if (it.extension == "part") " · Partial" else ""
        }); rows.isFocusable = files.isNotEmpty(); files.indexOf(selected).takeIf { it >= 0 }?.let(rows::setSelection)
    })
    var last: RecordingRun? = RecordingService.active
    val update = object : Runnable {
        override fun run() {
            if (revision != token || isDestroyed) return
            val running = RecordingService.active
            val active = running?.takeIf { it.playlist == playlist }
            val outcome = RecordingService.outcome?.takeIf { it.first == playlist }?.second
            status.text = when {
                active?.stopping == true -> "Saving ${active.title}…"
                // Elapsed whole minutes, e.g. 150 000 ms shows "2 min". A clock set backwards
                // shows 0.
                active != null -> "●  Recording ${active.title} · ${((System.currentTimeMillis() - active.started).coerceAtLeast(0) / 60_000)} min"
                running != null -> "A recording is running in another playlist."
                outcome != null -> outcome
                files.isNotEmpty() -> "Saved on this device · ${playlistLabel()}"
                else -> "Hold OK on a Live TV channel and choose Record to get started."
            }
            stop.visibility = if (active != null && !active.stopping) View.VISIBLE else View.GONE
            // Compares by reference, so the list reloads only when a run starts, ends or is
            // replaced. This is how a newly finished file appears in the list.
            if (running !== last) { last = running; reload(running) }
            // Reschedules itself, and the loop stops once revision changes or the activity is
            // destroyed.
            handler.postDelayed(this, 750)
        }
    }
    // Loads the list once explicitly, because the first update sees running === last and would not
    // reload.
    update.run(); reload(last)
    rows.setOnItemClickListener { _, _, position, _ ->
        val file = files.getOrNull(position) ?: return@setOnItemClickListener
        val name = file.recordingName()
        showChoiceMenu(name, listOf("Play recording", "Delete recording")) {
            // The file may have been deleted since the list loaded, so it is checked before
            // playback.
            if (it == 0 && file.isFile) showFullscreen(
                Channel(file.name, name, ""),
                "recording", true, returnTo = { showRecordings() }, recordingPath = file) else if (it == 1) {
                showChoiceMenu("Delete $name?", listOf("Delete recording")) {
                    // Reloads whether or not the delete succeeded, so the list matches the
                    // directory.
                    job({ file.delete() }, { deleted -> if (!deleted) message("Could not delete this recording."); reload(RecordingService.active) })
                }
            }
        }
    }
}
