/*
 * Converts raw EPG strings into epoch milliseconds, display text and cleaned programme lists. On
 * bad input it returns 0, the original string or a filtered list instead of throwing. Date parsing
 * tries candidate patterns with SimpleDateFormat instances cached per thread, pattern and zone.
 */
package com.cyterix.easyplayer

import android.util.Base64
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** Normalises untrusted EPG values without ever crashing a screen or player. */
object GuideValue {
    /**
     * Matches 12- or 14-digit stamps with an optional Z or a signed hour-minute offset, with or
     * without a colon.
     */
    private val xmlDate = Regex("""^(\d{12}(?:\d{2})?)(Z|[+-]\d{2}:?\d{2})?$""")
    /**
     * SimpleDateFormat is not thread-safe, so each thread keeps its own formatter map.
     */
    private val formatters = object : ThreadLocal<LinkedHashMap<String, SimpleDateFormat>>() {
        override fun initialValue() = LinkedHashMap<String, SimpleDateFormat>()
    }

    fun epoch(value: String): Long {
        // Non-numeric or non-positive input yields 0.
        val number = value.trim().toLongOrNull() ?: return 0L
        if (number <= 0L) return 0L
        // Large values are already milliseconds; smaller ones are seconds, as long as they fit once scaled.
        return when {
            number > 100_000_000_000L -> number
            // For example, 1700000000 is read as seconds and becomes 1700000000000.
            number <= Long.MAX_VALUE / 1_000L -> number * 1_000L
            else -> 0L
        }
    }

    fun timestamp(value: String, zone: String = "UTC"): Long {
        val raw = value.trim()
        if (raw.isEmpty()) return 0L
        // Spaces are removed only for the compact-stamp check, so a space before the offset still
        // matches; the fallback patterns parse the trimmed text as it is.
        val compact = raw.replace(" ", "")
        val xml = xmlDate.matchEntire(compact)
        val candidates = if (xml != null) {
            val digits = xml.groupValues[1]
            val offset = xml.groupValues[2]
            val format = if (digits.length == 14) "yyyyMMddHHmmss" else "yyyyMMddHHmm"
            // Z becomes +0000 and colons are dropped so that the Z pattern letter accepts the
            // offset; without an offset, the formatter's zone applies.
            listOf(digits + (if (offset == "Z") "+0000" else offset.replace(":", "")) to format + if (offset.isEmpty()) "" else "Z")
        } else {
            listOf(
                raw to "yyyy-MM-dd HH:mm:ss",
                raw to "yyyy-MM-dd'T'HH:mm:ssXXX",
                raw to "yyyy-MM-dd'T'HH:mm:ss",
                raw to "yyyy-MM-dd HH:mm:ss Z"
            )
        }
        for ((input, pattern) in candidates) {
            val cache = formatters.get()!!
            val key = "$pattern|$zone"
            val format = cache[key] ?: run {
                // Clearing the whole map at 12 entries caps memory per thread.
                if (cache.size >= 12) cache.clear()
                SimpleDateFormat(pattern, Locale.US).apply {
                    isLenient = false
                    timeZone = TimeZone.getTimeZone(zone)
                }.also { cache[key] = it }
            }
            val position = ParsePosition(0)
            val parsed = format.parse(input, position)
            // Requiring the whole input to be consumed rejects trailing text that parse would
            // otherwise ignore.
            if (parsed != null && position.index == input.length) return parsed.time
        }
        return 0L
    }

    /** Decodes base64 text, otherwise returns the value unchanged. */
    fun text(value: String): String {
        if (value.isBlank()) return ""
        val compact = value.filterNot { it.isWhitespace() }
        // Only strings in the base64 alphabet qualify, and a length of 1 modulo 4 is never valid
        // base64.
        if (!compact.matches(Regex("[A-Za-z0-9+/]+={0,2}")) || compact.length % 4 == 1) return value
        return runCatching {
            val bytes = Base64.decode(compact, Base64.DEFAULT)
            val decoded = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
            // A decoding that contains control characters other than newline, carriage return or
            // tab is treated as plain text, so words that merely look like base64 stay as typed.
            if (decoded.any { it.isISOControl() && it !in "\n\r\t" }) value else decoded
        }.getOrDefault(value)
    }

    /** Removes malformed entries, stabilises exact duplicates, and leaves gaps unchanged. */
    fun clean(items: List<Programme>): List<Programme> =
        items.filter { it.start > 0L && it.end > it.start }
            .distinctBy { Triple(it.start, it.end, it.title) }
            .sortedBy { it.start }
}
