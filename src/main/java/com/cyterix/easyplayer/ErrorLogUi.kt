/*
 * Builds two screens: a list of recorded diagnostic entries and a detail view for one entry. The
 * list screen loads entries through job, and every reload (initial load, saving a report,
 * clearing, stopping a recording, polling) takes a new value from the shared requestToken, so only
 * the newest result reaches display. A Runnable posted on the recording tile checks issueRecorder
 * once a second, updates the tile caption and the summary, and reloads the list when a recording
 * ends by itself. Opening an entry shows the detail screen, and its Back action rebuilds the list
 * with that entry's id so the same row is selected again.
 */
package com.cyterix.easyplayer

import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView

fun NNActivity.showErrorLog(selectedId: String = "") {
    // The second argument does the same as the Back tile; the trailing lambda rebuilds this screen
    // with the same selectedId.
    scene("error_log", { settingsSection = "about"; showSettings() }) { showErrorLog(selectedId) }
    val root = stage
    title(root, "Error log", 24, 24, ui.dw - 600, 54, 32f, true)
    val summary = title(root, "Loading…", 24, 84, ui.dw - 48, 32, 18f, false, MaterialSurfaces.onSurfaceVariant)
    val list = list(root, 24, 190, ui.dw - 48, ui.dh - 216)
    list.dividerHeight = 7
    list.selector = focusBackground(accent, false, 12f)
    list.setDrawSelectorOnTop(true)
    var entries: List<DiagnosticEntry> = emptyList()
    // Only the most recent load may update the list.
    var requestToken = 0
    // Holds whether the last check saw an active recording; the poll reloads the list once when
    // this flips from true to false, for example after the recorder stops at its time limit.
    var recordingVisible = issueRecorder.active

    val adapter = object : BaseAdapter() {
        override fun getCount() = entries.size
        override fun getItem(position: Int) = entries[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Rows are reused when convertView is a FrameLayout; a new row adds three children in
            // a fixed order (title at index 0, time at index 1, chevron), and the getChildAt
            // lookups below depend on that order.
            val row = convertView as? FrameLayout ?: FrameLayout(this@showErrorLog).apply {
                layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 84)
                background = vodPanel(12f)
                title(this, "", 18, 9, ui.dw - 126, 34, 22f, true).apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                }
                title(this, "", 18, 48, ui.dw - 126, 25, 17f, false, MaterialSurfaces.onSurfaceVariant)
                title(this, "›", ui.dw - 110, 17, 36, 48, 30f).gravity = Gravity.CENTER
            }
            val item = entries[position]
            val kind = when (item.kind) {
                DiagnosticKind.CRASH -> "Crash"
                DiagnosticKind.ERROR -> "Error"
                DiagnosticKind.REPORT -> "Report"
                DiagnosticKind.ANDROID -> "Android"
            }
            (row.getChildAt(0) as TextView).apply {
                text = "$kind · ${item.title}"
                setTextColor(
                    if (item.kind in listOf(DiagnosticKind.CRASH, DiagnosticKind.ERROR)) {
                        Color.rgb(255, 188, 178)
                    } else {
                        Color.WHITE
                    },
                )
            }
            (row.getChildAt(1) as TextView).text = item.time
            return row
        }
    }

    // Replaces the list contents, lets the list take focus only when it has rows, and shows
    // message when one is given, otherwise a summary based on the count.
    fun display(loadedEntries: List<DiagnosticEntry>, message: String? = null) {
        entries = loadedEntries
        adapter.notifyDataSetChanged()
        list.isFocusable = entries.isNotEmpty()
        summary.text = message ?: if (entries.isEmpty()) {
            "No recorded errors or reports"
        } else {
            "${entries.size} entries · Select an entry to view details"
        }
        // indexOfFirst gives -1 when selectedId is empty or not found, and coerceAtLeast(0) then
        // falls back to the first row; returning from an entry at position 3 selects row 3 again.
        val selectedPosition = entries.indexOfFirst { it.id == selectedId }.coerceAtLeast(0)
        if (entries.isNotEmpty()) list.setSelection(selectedPosition)
    }
    list.adapter = adapter
    val save = tile(root, "Save report", "none", ui.dw - 540, 28, 196, 48) {
        // A fresh token means that an older, slower load, such as the initial one, is ignored if
        // it finishes after this save.
        val token = ++requestToken
        job({
            ErrorLog.saveReport()
            ErrorLog.entries()
        }, { loaded -> if (token == requestToken) display(loaded, "Report saved on this device") })
    }
    val clear = tile(root, "Clear log", "none", ui.dw - 332, 28, 176, 48) {
        // Clearing this flag before discarding stops the next poll from treating the stop as a
        // finished recording and starting a second reload.
        recordingVisible = false
        issueRecorder.discard()
        val token = ++requestToken
        job({
            ErrorLog.clear()
            ErrorLog.entries()
        }, { loaded -> if (token == requestToken) display(loaded, "Error log cleared") })
    }
    val back = tile(root, "Back", "back", ui.dw - 144, 28, 120, 48) {
        settingsSection = "about"
        showSettings()
    }
    val recording = tile(
        root,
        if (issueRecorder.active) "Stop & save" else "Record issue",
        "none",
        24,
        128,
        220,
        48,
    ) {
        // The branch reads issueRecorder.active at click time, not the caption, which can lag by
        // up to a second behind the recorder.
        if (issueRecorder.active) {
            recordingVisible = false
            issueRecorder.stopAndSave()
            val token = ++requestToken
            job({ ErrorLog.entries() }, { loaded ->
                if (token == requestToken) display(loaded, "Issue report saved")
            })
        } else {
            issueRecorder.start()
            recordingVisible = true
            summary.text = "Recording · Navigate through the app, then return here to Stop & save"
        }
    }
    title(
        root,
        "Capture scrolling delays or reproduce an odd bug. Stops after 2 minutes.",
        260,
        130,
        ui.dw - 284,
        44,
        17f,
        false,
        MaterialSurfaces.onSurfaceVariant,
    )
    // The poll stops rescheduling once the activity's revision differs from this snapshot or the
    // tile is no longer attached.
    val revisionAtOpen = revision
    // Polls the recorder once a second while this screen is shown and reloads the list when a recording ends.
    val refreshRecording = object : Runnable {
        override fun run() {
            if (this@showErrorLog.revision != revisionAtOpen || !recording.isAttachedToWindow) return
            val active = issueRecorder.active
            recording.caption = if (active) "Stop & save" else "Record issue"
            if (active) {
                summary.text = "Recording: ${issueRecorder.seconds}s · Reproduce the issue, " +
                    "then Stop & save"
            }
            // Reloads only on the change from active to inactive, so a recording that stops by
            // itself refreshes the list exactly once.
            if (recordingVisible && !active) {
                val token = ++requestToken
                job({ ErrorLog.entries() }, { loaded ->
                    if (token == requestToken) display(loaded)
                })
            }
            recordingVisible = active
            // Posting on the tile ties the loop to it; the detach listener below removes any
            // callback that is still pending.
            recording.postDelayed(this, 1000)
        }
    }
    recording.post(refreshRecording)
    recording.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) = Unit
        override fun onViewDetachedFromWindow(view: View) {
            recording.removeCallbacks(refreshRecording)
        }
    })
    // Focus rows from top to bottom: the three action tiles, the recording tile, then the list.
    linkRows(listOf(listOf(save, clear, back), listOf(recording), listOf(list)))
    list.setOnItemClickListener { _, _, position, _ -> entries.getOrNull(position)?.let { showDiagnosticEntry(it) } }
    // Up on the first row goes back to the recording tile above the list.
    list.wrapList(recording)
    // On the initial load, focus moves to the list only when entries exist; otherwise it stays on
    // Save report, set by initialFocus.
    val token = ++requestToken
    job({ ErrorLog.entries() }, { loaded ->
        if (token == requestToken) {
            display(loaded)
            if (loaded.isNotEmpty()) list.requestFocus()
        }
    })
    initialFocus(save)
}

fun NNActivity.showDiagnosticEntry(entry: DiagnosticEntry) {
    // Going back rebuilds the list with entry.id so that this entry is selected again.
    scene("error_log_detail", { showErrorLog(entry.id) }) { showDiagnosticEntry(entry) }
    val title = when (entry.kind) {
        DiagnosticKind.CRASH -> "Crash report"
        DiagnosticKind.ERROR -> "Error details"
        DiagnosticKind.REPORT -> "Saved report"
        DiagnosticKind.ANDROID -> "Android process report"
    }
    val root = stage
    title(root, title, 24, 24, ui.dw - 190, 54, 32f, true)
    val back = tile(root, "Back", "back", ui.dw - 144, 28, 120, 48) { showErrorLog(entry.id) }
    val text = label(entry.detail, 17f).apply {
        typeface = Typeface.MONOSPACE
        setPadding(18, 14, 18, 14)
    }
    val scroll = ScrollView(this).apply {
        isFocusable = true
        background = vodPanel(14f)
        addView(text, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
    }
    root.place(scroll, 24, 108, ui.dw - 48, ui.dh - 132)
    // Explicit links between Back and the scroll view let D-pad up and down move between the only
    // two focusable views.
    back.nextFocusDownId = scroll.id
    scroll.nextFocusUpId = back.id
    initialFocus(scroll)
}
