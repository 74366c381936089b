/*
 * Thread-safe, bounded tail of activity lines. The main thread and workers add lines while the
 * diagnostic writer takes snapshots; once the tail holds its limit, each new line drops the oldest.
 */
package com.cyterix.easyplayer

internal class DiagnosticEvents(private val limit: Int = 100) {
    private val lines = ArrayDeque<String>()

    fun add(line: String) {
        synchronized(lines) {
            lines.addLast(line)
            while (lines.size > limit) lines.removeFirst()
        }
    }

    /** The kept lines, oldest first, one per line; empty when nothing was added. */
    fun snapshot(): String = synchronized(lines) { lines.joinToString("\n") }

    fun clear() {
        synchronized(lines) { lines.clear() }
    }
}
