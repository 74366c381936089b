/*
 * Formats exceptions and thread names for diagnostic reports: format gives the stack trace with its
 * "Caused by:" chain as printStackTrace writes it, ending in a line break.
 */
package com.cyterix.easyplayer

import java.io.PrintWriter
import java.io.StringWriter

internal object DiagnosticTrace {
    /** Control characters become '?', so a thread name stays on its report line. */
    fun threadName(name: String): String = name.map { if (it.isISOControl()) '?' else it }.joinToString("").ifBlank { "unnamed" }

    fun format(error: Throwable): String {
        val out = StringWriter()
        PrintWriter(out).use { error.printStackTrace(it) }
        return out.toString().let { if (it.endsWith("\n")) it else it + "\n" }
    }
}
