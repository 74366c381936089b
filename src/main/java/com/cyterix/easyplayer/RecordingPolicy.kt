/*
 * Holds recording rules: the selectable durations, the current guide entry, MPEG-TS sync search
 * and file-safe titles.
 */
package com.cyterix.easyplayer

/** Pure policy and validation rules with no Android or I/O dependency. */
object RecordingPolicy {
    /** Fixed duration choices. */
    val durations = listOf(30, 60, 120)
    const val PACKET_SIZE = 188
    const val PROBE_SIZE = PACKET_SIZE * 3

    /**
     * A guide can return several simultaneous or overlapping rows. Among those airing at
     * [now], the one that started last is chosen.
     */
    fun currentProgramme(entries: List<Programme>, now: Long): Programme? =
        entries
            .filter { it.end > now && it.start <= now }
            .maxByOrNull { it.start }

    /** Locates MPEG-TS packet alignment: three sync bytes one packet apart. */
    fun transportOffset(bytes: ByteArray, size: Int): Int? {
        // Each candidate needs bytes at offset, +188 and +376 inside size, so a 564-byte probe
        // tries offsets 0 to 187; under 377 bytes the range is empty and the method returns null.
        for (offset in 0 until minOf(PACKET_SIZE, size - PACKET_SIZE * 2)) {
            if ((0..2).all { bytes[offset + it * PACKET_SIZE] == 0x47.toByte() }) return offset
        }
        return null
    }

    /** Replaces characters unsafe in file names and limits the length. */
    fun safeTitle(title: String): String {
        // Control characters and path symbols become underscores, the result is cut to 65
        // characters, and a blank title becomes "Live TV".
        val clean = title.replace(Regex("[\\p{Cc}\\\\/:*?\"<>|]"), "_")
            .trim().take(65).trimEnd()
        return clean.ifBlank { "Live TV" }
    }
}
