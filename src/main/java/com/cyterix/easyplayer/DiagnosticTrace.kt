/*
 * Formats exceptions and thread names for diagnostic reports. format writes "Class: message", the
 * stack frames and the "Caused by:" chain the way printStackTrace does, but bounded in frames and
 * causes, and with account credentials in URLs (query parameters, user info and the
 * /live|movie|series|timeshift/<user>/<password>/ path form) replaced by ***.
 */
package com.cyterix.easyplayer

import java.util.Collections
import java.util.IdentityHashMap

internal object DiagnosticTrace {
    private const val MAX_FRAMES = 40
    private const val MAX_CAUSES = 8
    private const val MAX_SUPPRESSED = 3
    private const val MAX_MESSAGE = 1_000
    private const val MAX_THREAD_NAME = 64

    private val secretParameter =
        Regex("""(?i)\b(username|user|password|pass|pwd|token|auth|api_?key)=([^&\s"'<>#]+)""")
    private val userInfo = Regex("""(?i)\b([a-z][a-z0-9+.-]*://)[^/\s:@]+:[^/\s@]+@""")
    private val credentialPath = Regex("""(?i)(/(?:live|movie|series|timeshift)/)[^/\s?#]+/[^/\s?#]+/""")

    /** Control and other non-printable characters become '?', and long names are shortened. */
    fun threadName(name: String): String {
        val printable = buildString {
            name.forEach { append(if (it.isISOControl() || !it.isDefined()) '?' else it) }
        }.trim()
        if (printable.isEmpty()) return "unnamed"
        return if (printable.length > MAX_THREAD_NAME) printable.take(MAX_THREAD_NAME - 1) + "…" else printable
    }

    /** The full trace ending with a line break. */
    fun format(error: Throwable): String {
        val out = StringBuilder()
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var current: Throwable? = error
        var enclosing: Array<StackTraceElement> = emptyArray()
        var depth = 0
        while (current != null) {
            if (!seen.add(current)) {
                out.append("Caused by: [circular reference: ").append(describe(current)).append("]\n")
                break
            }
            if (depth == MAX_CAUSES) {
                out.append("Caused by: … further causes omitted\n")
                break
            }
            if (depth > 0) out.append("Caused by: ")
            out.append(describe(current)).append('\n')
            val frames = current.stackTrace
            appendFrames(out, frames, enclosing)
            if (depth == 0) {
                val suppressed = current.suppressed
                suppressed.take(MAX_SUPPRESSED).forEach { out.append("\tSuppressed: ").append(describe(it)).append('\n') }
                if (suppressed.size > MAX_SUPPRESSED) {
                    out.append("\t... ${suppressed.size - MAX_SUPPRESSED} more suppressed\n")
                }
            }
            enclosing = frames
            current = current.cause
            depth++
        }
        return out.toString()
    }

    /** Frames shared with the enclosing trace are summarised as "... n more", as Java does. */
    private fun appendFrames(out: StringBuilder, frames: Array<StackTraceElement>, enclosing: Array<StackTraceElement>) {
        var common = 0
        while (common < frames.size && common < enclosing.size &&
            frames[frames.size - 1 - common] == enclosing[enclosing.size - 1 - common]) common++
        val unique = frames.size - common
        val shown = minOf(unique, MAX_FRAMES)
        for (i in 0 until shown) out.append("\tat ").append(mask(frames[i].toString())).append('\n')
        if (unique > shown) out.append("\t... ${unique - shown} more frames omitted\n")
        if (common > 0) out.append("\t... $common more\n")
    }

    private fun describe(error: Throwable): String {
        val message = error.message?.let { mask(it) }
            ?.let { if (it.length > MAX_MESSAGE) it.take(MAX_MESSAGE) + "…" else it }
        return if (message == null) error.javaClass.name else "${error.javaClass.name}: $message"
    }

    private fun mask(text: String): String = text
        .replace(secretParameter) { "${it.groupValues[1]}=***" }
        .replace(userInfo) { "${it.groupValues[1]}***:***@" }
        .replace(credentialPath) { "${it.groupValues[1]}***/***/" }
}
