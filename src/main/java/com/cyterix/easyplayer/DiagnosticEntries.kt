/*
 * Turns one stored diagnostic text back into a DiagnosticEntry. The first line is the header that
 * ErrorLog writes, "<yyyy-MM-dd HH:mm:ss Z> · <KIND> · <category>": the stamp becomes the time, the
 * kind name the kind (unless the caller forces one; an unknown name reads as ERROR) and the
 * category the title. The id is derived from the whole text, so the same text read twice, for
 * example as the crash slot and as a stored record, gets the same id.
 */
package com.cyterix.easyplayer

import java.security.MessageDigest

internal object DiagnosticEntries {
    private const val SEPARATOR = " · "

    fun parse(text: String, kind: DiagnosticKind? = null): DiagnosticEntry {
        val firstLine = text.lineSequence().firstOrNull().orEmpty().trim()
        val fields = firstLine.split(SEPARATOR, limit = 3).map { it.trim() }
        val headed = fields.size == 3
        val parsedKind = kind ?: if (headed) {
            DiagnosticKind.entries.firstOrNull { it.name == fields[1] } ?: DiagnosticKind.ERROR
        } else DiagnosticKind.ERROR
        // A text without the three-part header keeps an empty time, which sorts after all stamped
        // entries, and uses its first line as the title.
        val time = if (headed) fields[0] else ""
        val title = (if (headed) fields[2] else firstLine).take(160).ifBlank { "Diagnostic entry" }
        return DiagnosticEntry(id(text), parsedKind, title, time, text)
    }

    /** "rec:" plus the first 16 bytes of the text's SHA-256; never collides with "exit:" ids. */
    private fun id(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        val id = StringBuilder("rec:")
        for (i in 0 until 16) id.append("%02x".format(digest[i].toInt() and 0xff))
        return id.toString()
    }
}
