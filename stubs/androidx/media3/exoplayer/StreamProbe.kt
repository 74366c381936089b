/*
 * Part of the androidx.media3 ExoPlayer stand-in (no real counterpart): looks at the first bytes
 * of a response and describes the stream as track formats, a duration and a bitrate estimate,
 * the way the real extractors would before decoding. It reads only container headers:
 * - MPEG-TS: PAT/PMT stream types and languages, AAC channel count from the first ADTS header,
 *   bitrate from two PCRs; picture size is not in those headers, so video gets 1920x1080 @ 25.
 * - MP4: mvhd duration, per track tkhd size, mdhd timescale/language, stsd codec and channel
 *   count, stts frame duration.
 * - HLS playlists: variants (BANDWIDTH, RESOLUTION, FRAME-RATE, CODECS), EXT-X-MEDIA audio,
 *   subtitles and closed captions; media playlists give EXTINF sum / ENDLIST / TARGETDURATION.
 * - Matroska/WebM, FLV and any video/... or audio/... content type: default formats for the type.
 * Anything else is rejected as an unsupported container (error 3003).
 */
package androidx.media3.exoplayer

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException

internal class StreamInfo(
    /** One list per track group. */
    val groups: List<List<Format>>,
    /** C.TIME_UNSET when the stream has no end (live). */
    val durationMs: Long,
    val bitsPerSecond: Long,
    /** For HLS: the playlist to reload while live (null: not HLS or nothing to follow). */
    val mediaPlaylist: String? = null,
    val masterVariant: String? = null,
    val targetDurationMs: Long = 6_000L
)

internal object StreamProbe {
    const val DEFAULT_BITRATE = 4_000_000L
    private const val DEFAULT_WIDTH = 1920
    private const val DEFAULT_HEIGHT = 1080
    private const val DEFAULT_FPS = 25f

    fun describe(bytes: ByteArray, size: Int, contentType: String?, length: Long, tsCaptions: List<Format>): StreamInfo {
        val type = contentType?.substringBefore(';')?.trim()?.lowercase()
        val text = String(bytes, 0, minOf(size, 16), Charsets.ISO_8859_1).trimStart('\uFEFF', ' ', '\r', '\n', '\t')
        return when {
            text.startsWith("#EXTM3U") || type?.contains("mpegurl") == true ->
                hls(String(bytes, 0, size, Charsets.UTF_8))
            tsSync(bytes, size) >= 0 -> ts(bytes, size, tsSync(bytes, size), length, tsCaptions)
            size >= 8 && String(bytes, 4, 4, Charsets.ISO_8859_1) in setOf("ftyp", "moov", "styp", "mdat", "free") ->
                mp4(bytes, size, length)
            // Matroska and WebM tracks are picked from the content type alone: VP9 and Opus for
            // video/webm, H.264 and AAC otherwise. No track entry is parsed, whereas the library's
            // Matroska extractor reads each track's CodecID from the file.
            size >= 4 && u32(bytes, 0) == 0x1A45DFA3L -> defaults(
                if (type == "video/webm") MimeTypes.VIDEO_VP9 else MimeTypes.VIDEO_H264,
                if (type == "video/webm") MimeTypes.AUDIO_OPUS else MimeTypes.AUDIO_AAC, length)
            // FLV always gets fixed H.264 and AAC formats here, whereas the library's FLV
            // extractor takes the codecs from the file's audio and video tags.
            text.startsWith("FLV") -> defaults(MimeTypes.VIDEO_H264, MimeTypes.AUDIO_AAC, length)
            // Any video/ or audio/ content type is accepted even when no header above matched.
            // ExoPlayer's progressive source instead sniffs the bytes with its extractors and
            // fails with an unrecognized-format error when none of them matches; the content type
            // only changes the order in which they are tried.
            type != null && type.startsWith("video/") -> defaults(MimeTypes.VIDEO_H264, MimeTypes.AUDIO_AAC, length)
            type != null && type.startsWith("audio/") -> defaults(null, when (type) {
                "audio/mpeg", "audio/mp3" -> MimeTypes.AUDIO_MPEG
                "audio/ac3" -> MimeTypes.AUDIO_AC3
                else -> MimeTypes.AUDIO_AAC
            }, length)
            else -> throw PlaybackException(
                "None of the available extractors could read the stream (${type ?: "no content type"})",
                null, PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED)
        }
    }

    private fun video(mime: String) = Format.Builder().setSampleMimeType(mime)
        .setWidth(DEFAULT_WIDTH).setHeight(DEFAULT_HEIGHT).setFrameRate(DEFAULT_FPS)

    private fun audio(mime: String, channels: Int = 2) =
        Format.Builder().setSampleMimeType(mime).setChannelCount(channels)

    private fun duration(length: Long, bitsPerSecond: Long) =
        if (length <= 0) C.TIME_UNSET else length * 8_000L / bitsPerSecond

    /**
     * Duration here is the byte length spent at a fixed 4,000,000 bit/s, not a value read from the
     * stream. For example, 50,000,000 bytes gives 50,000,000 × 8,000 / 4,000,000 = 100,000 ms, and
     * a length of zero or less gives C.TIME_UNSET.
     */
    private fun defaults(videoMime: String?, audioMime: String, length: Long) = StreamInfo(
        listOfNotNull(videoMime?.let { listOf(video(it).build()) }, listOf(audio(audioMime).build())),
        duration(length, DEFAULT_BITRATE), DEFAULT_BITRATE)

    // ---- MPEG-TS ----

    /** Offset of the first of three sync bytes 188 apart, or -1. */
    fun tsSync(b: ByteArray, size: Int): Int {
        for (offset in 0 until size - 376) {
            if (b[offset] == SYNC && b[offset + 188] == SYNC && b[offset + 376] == SYNC) return offset
        }
        return -1
    }

    private const val SYNC = 0x47.toByte()

    private class Stream(val pid: Int, val builder: Format.Builder, val adts: Boolean) { var channelsKnown = false }

    private fun ts(b: ByteArray, size: Int, start: Int, length: Long, tsCaptions: List<Format>): StreamInfo {
        var pmtPid = -1
        var pcrPid = -1
        var streams: List<Stream>? = null
        var firstPcr = -1L; var firstPcrAt = 0L; var lastPcr = -1L; var lastPcrAt = 0L
        var pos = start
        while (pos + 188 <= size) {
            if (b[pos] != SYNC) { pos++; continue }
            val unitStart = u8(b, pos + 1) and 0x40 != 0
            val pid = ((u8(b, pos + 1) and 0x1F) shl 8) or u8(b, pos + 2)
            val control = (u8(b, pos + 3) shr 4) and 3
            var p = pos + 4
            if (control and 2 != 0) {
                val fieldLength = u8(b, p)
                if (pid == pcrPid && fieldLength >= 7 && u8(b, p + 1) and 0x10 != 0) {
                    val base = (u32(b, p + 2) shl 1) or (u8(b, p + 6).toLong() shr 7)
                    if (firstPcr < 0) { firstPcr = base; firstPcrAt = pos.toLong() } else { lastPcr = base; lastPcrAt = pos.toLong() }
                }
                p += 1 + fieldLength
            }
            val end = pos + 188
            if (control and 1 != 0 && p < end && unitStart) {
                when {
                    pid == 0 && pmtPid < 0 -> pmtPid = pat(b, p + 1 + u8(b, p), end)
                    pid == pmtPid && streams == null -> pmt(b, p + 1 + u8(b, p), end)?.let { (pcr, found) ->
                        pcrPid = pcr; streams = found
                    }
                    else -> streams?.firstOrNull { it.pid == pid && it.adts && !it.channelsKnown }?.let { stream ->
                        adtsChannels(b, p, end)?.let { stream.builder.setChannelCount(it); stream.channelsKnown = true }
                    }
                }
            }
            pos = end
        }
        val span = lastPcr - firstPcr
        // Bitrate comes from the bytes between the first and last PCR seen within the probe. For
        // example, PCRs 1,880,000 bytes apart with a base span of 90,000 ticks (1 s) give
        // 1,880,000 × 8 × 90,000 / 90,000 = 15,040,000 bit/s. The total length divided by this
        // rate then sets the duration, whereas the library's TS duration reader reads PCRs near
        // both the start and the end of the file.
        val bitrate = if (firstPcr >= 0 && lastPcr >= 0 && span > 9_000) (lastPcrAt - firstPcrAt) * 8 * 90_000 / span
        else DEFAULT_BITRATE
        val found = streams
        val groups = if (found.isNullOrEmpty()) {
            listOf(listOf(video(MimeTypes.VIDEO_H264).build()), listOf(audio(MimeTypes.AUDIO_AAC).build())) +
                tsCaptions.map { listOf(it) }
        } else {
            val formats = found.map { it.builder.build() }
            val captions = if (formats.any { it.sampleMimeType == MimeTypes.VIDEO_H264 || it.sampleMimeType == MimeTypes.VIDEO_H265 })
                tsCaptions else emptyList()
            (formats + captions).map { listOf(it) }
        }
        return StreamInfo(groups, duration(length, bitrate.coerceAtLeast(1)), bitrate.coerceAtLeast(1))
    }

    private fun pat(b: ByteArray, q: Int, end: Int): Int {
        if (q + 8 > end || u8(b, q) != 0) return -1
        val sectionEnd = minOf(q + 3 + (((u8(b, q + 1) and 0x0F) shl 8) or u8(b, q + 2)) - 4, end)
        var e = q + 8
        while (e + 4 <= sectionEnd) {
            val program = (u8(b, e) shl 8) or u8(b, e + 1)
            if (program != 0) return ((u8(b, e + 2) and 0x1F) shl 8) or u8(b, e + 3)
            e += 4
        }
        return -1
    }

    private fun pmt(b: ByteArray, q: Int, end: Int): Pair<Int, List<Stream>>? {
        if (q + 12 > end || u8(b, q) != 2) return null
        val sectionEnd = minOf(q + 3 + (((u8(b, q + 1) and 0x0F) shl 8) or u8(b, q + 2)) - 4, end)
        val pcrPid = ((u8(b, q + 8) and 0x1F) shl 8) or u8(b, q + 9)
        var e = q + 12 + (((u8(b, q + 10) and 0x0F) shl 8) or u8(b, q + 11))
        val streams = mutableListOf<Stream>()
        while (e + 5 <= sectionEnd) {
            val streamType = u8(b, e)
            val pid = ((u8(b, e + 1) and 0x1F) shl 8) or u8(b, e + 2)
            val infoEnd = minOf(e + 5 + (((u8(b, e + 3) and 0x0F) shl 8) or u8(b, e + 4)), sectionEnd)
            var language: String? = null
            var privateMime: String? = null
            var d = e + 5
            while (d + 2 <= infoEnd) {
                val tag = u8(b, d); val len = u8(b, d + 1)
                when (tag) {
                    0x0A, 0x59 -> if (len >= 3 && d + 5 <= infoEnd) language = String(b, d + 2, 3, Charsets.ISO_8859_1).trim()
                }
                when (tag) {
                    0x6A -> privateMime = MimeTypes.AUDIO_AC3
                    0x7A -> privateMime = MimeTypes.AUDIO_E_AC3
                    0x59 -> privateMime = MimeTypes.APPLICATION_DVBSUBS
                }
                d += 2 + len
            }
            val mime = when (streamType) {
                0x01, 0x02 -> MimeTypes.VIDEO_MPEG2
                0x1B -> MimeTypes.VIDEO_H264
                0x24 -> MimeTypes.VIDEO_H265
                0x03, 0x04 -> MimeTypes.AUDIO_MPEG
                0x0F, 0x11 -> MimeTypes.AUDIO_AAC
                0x81 -> MimeTypes.AUDIO_AC3
                0x87 -> MimeTypes.AUDIO_E_AC3
                0x06 -> privateMime
                else -> null
            }
            if (mime != null) {
                val builder = when (MimeTypes.getTrackType(mime)) {
                    C.TRACK_TYPE_VIDEO -> video(mime)
                    C.TRACK_TYPE_AUDIO -> audio(mime)
                    else -> Format.Builder().setSampleMimeType(mime)
                }.setLanguage(language)
                streams += Stream(pid, builder, streamType == 0x0F)
            }
            e = infoEnd
        }
        return pcrPid to streams
    }

    /** Channel count from the ADTS header at the start of a PES payload. */
    private fun adtsChannels(b: ByteArray, p: Int, end: Int): Int? {
        if (p + 9 > end || u8(b, p) != 0 || u8(b, p + 1) != 0 || u8(b, p + 2) != 1) return null
        val a = p + 9 + u8(b, p + 8)
        if (a + 4 > end || u8(b, a) != 0xFF || u8(b, a + 1) and 0xF0 != 0xF0) return null
        val config = ((u8(b, a + 2) and 1) shl 2) or (u8(b, a + 3) shr 6)
        return when (config) { 0 -> null; 7 -> 8; else -> config }
    }

    // ---- MP4 ----

    private class Track {
        var width = Format.NO_VALUE; var height = Format.NO_VALUE
        var timescale = 0L; var language: String? = null
        var fourcc: String? = null; var channels = Format.NO_VALUE
        var frameDelta = 0L
    }

    private fun mp4(b: ByteArray, size: Int, length: Long): StreamInfo {
        var movieDuration = C.TIME_UNSET
        val tracks = mutableListOf<Track>()
        fun walk(from: Int, to: Int, track: Track?) {
            var at = from
            while (at + 8 <= to) {
                var boxSize = u32(b, at)
                val type = String(b, at + 4, 4, Charsets.ISO_8859_1)
                var header = 8
                if (boxSize == 1L && at + 16 <= to) { boxSize = (u32(b, at + 8) shl 32) or u32(b, at + 12); header = 16 }
                if (boxSize == 0L) boxSize = (to - at).toLong()
                if (boxSize < header) return
                val end = minOf(at.toLong() + boxSize, to.toLong()).toInt()
                val payload = at + header
                val version = if (payload < end) u8(b, payload) else 0
                when (type) {
                    "moov", "mdia", "minf", "stbl" -> walk(payload, end, track)
                    "trak" -> Track().also { tracks += it; walk(payload, end, it) }
                    "mvhd" -> if (end - payload >= 32) {
                        val scale = u32(b, payload + if (version == 1) 20 else 12)
                        val d = if (version == 1) (u32(b, payload + 24) shl 32) or u32(b, payload + 28) else u32(b, payload + 16)
                        if (scale > 0 && d > 0 && d != 0xFFFFFFFFL) movieDuration = d * 1000 / scale
                    }
                    "tkhd" -> if (track != null && end - payload >= if (version == 1) 96 else 84) {
                        track.width = (u32(b, payload + if (version == 1) 88 else 76) shr 16).toInt()
                        track.height = (u32(b, payload + if (version == 1) 92 else 80) shr 16).toInt()
                    }
                    "mdhd" -> if (track != null && end - payload >= if (version == 1) 34 else 22) {
                        track.timescale = u32(b, payload + if (version == 1) 20 else 12)
                        val code = (u8(b, payload + if (version == 1) 32 else 20) shl 8) or u8(b, payload + if (version == 1) 33 else 21)
                        track.language = String(charArrayOf(
                            ((code shr 10 and 31) + 0x60).toChar(), ((code shr 5 and 31) + 0x60).toChar(), ((code and 31) + 0x60).toChar()))
                    }
                    "stsd" -> if (track != null && end - payload >= 16) {
                        val entry = payload + 8
                        track.fourcc = String(b, entry + 4, 4, Charsets.ISO_8859_1)
                        if (entry + 36 <= end) {
                            val w = (u8(b, entry + 32) shl 8) or u8(b, entry + 33)
                            val h = (u8(b, entry + 34) shl 8) or u8(b, entry + 35)
                            if (track.width <= 0 && w > 0) { track.width = w; track.height = h }
                        }
                        if (entry + 26 <= end) track.channels = (u8(b, entry + 24) shl 8) or u8(b, entry + 25)
                    }
                    "stts" -> if (track != null && end - payload >= 16 && u32(b, payload + 4) > 0) track.frameDelta = u32(b, payload + 12)
                }
                at = end
            }
        }
        walk(0, size, null)
        val formats = tracks.mapNotNull { t ->
            val mime = when (t.fourcc) {
                "avc1", "avc3" -> MimeTypes.VIDEO_H264
                "hvc1", "hev1" -> MimeTypes.VIDEO_H265
                "av01" -> MimeTypes.VIDEO_AV1
                "vp09" -> MimeTypes.VIDEO_VP9
                "mp4a" -> MimeTypes.AUDIO_AAC
                "ac-3" -> MimeTypes.AUDIO_AC3
                "ec-3" -> MimeTypes.AUDIO_E_AC3
                "Opus" -> MimeTypes.AUDIO_OPUS
                ".mp3" -> MimeTypes.AUDIO_MPEG
                "tx3g" -> MimeTypes.APPLICATION_TX3G
                "wvtt" -> "application/x-mp4-vtt"
                "c608" -> MimeTypes.APPLICATION_MP4CEA608
                else -> null
            } ?: return@mapNotNull null
            val builder = Format.Builder().setSampleMimeType(mime).setCodecs(t.fourcc).setLanguage(t.language)
            when (MimeTypes.getTrackType(mime)) {
                C.TRACK_TYPE_VIDEO -> builder.setWidth(t.width).setHeight(t.height).setFrameRate(
                    if (t.timescale > 0 && t.frameDelta > 0) t.timescale.toFloat() / t.frameDelta else DEFAULT_FPS)
                C.TRACK_TYPE_AUDIO -> builder.setChannelCount(if (t.channels > 0) t.channels else 2)
            }
            builder.build()
        }
        // The moov box may sit after the media data, beyond the probe: then nothing is known.
        if (formats.isEmpty()) return defaults(MimeTypes.VIDEO_H264, MimeTypes.AUDIO_AAC, length)
        val durationMs = if (movieDuration != C.TIME_UNSET) movieDuration else duration(length, DEFAULT_BITRATE)
        val bitrate = if (length > 0 && durationMs > 0 && durationMs != C.TIME_UNSET) length * 8_000 / durationMs else DEFAULT_BITRATE
        return StreamInfo(formats.map { listOf(it) }, durationMs, bitrate.coerceAtLeast(1))
    }

    // ---- HLS ----

    private fun attributes(line: String): Map<String, String> =
        Regex("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)").findAll(line.substringAfter(':'))
            .associate { it.groupValues[1] to it.groupValues[2].trim('"') }

    private fun codecMime(codecs: String?, video: Boolean): String? = codecOf(codecs, video)?.second

    /** The first entry of an HLS CODECS list that is video (or audio), with its MIME type. */
    private fun codecOf(codecs: String?, video: Boolean): Pair<String, String>? = codecs?.split(',')?.map { it.trim() }
        ?.firstNotNullOfOrNull { entry ->
            val c = entry.lowercase()
            val mime = when {
                video && (c.startsWith("avc1") || c.startsWith("avc3")) -> MimeTypes.VIDEO_H264
                video && (c.startsWith("hvc1") || c.startsWith("hev1")) -> MimeTypes.VIDEO_H265
                video && c.startsWith("av01") -> MimeTypes.VIDEO_AV1
                video && c.startsWith("vp09") -> MimeTypes.VIDEO_VP9
                !video && c.startsWith("mp4a") -> MimeTypes.AUDIO_AAC
                !video && c == "ac-3" -> MimeTypes.AUDIO_AC3
                !video && c == "ec-3" -> MimeTypes.AUDIO_E_AC3
                !video && c == "opus" -> MimeTypes.AUDIO_OPUS
                else -> null
            }
            mime?.let { entry to it }
        }

    /** Media playlist facts: (duration or TIME_UNSET when live, target duration ms). */
    fun mediaPlaylist(text: String): Pair<Long, Long> {
        var total = 0.0
        var target = 6_000L
        var ended = false
        text.lineSequence().map(String::trim).forEach { line ->
            when {
                line.startsWith("#EXTINF:") -> total += line.substringAfter(':').substringBefore(',').toDoubleOrNull() ?: 0.0
                line.startsWith("#EXT-X-TARGETDURATION:") -> target = (line.substringAfter(':').toDoubleOrNull() ?: 6.0).times(1000).toLong()
                line.startsWith("#EXT-X-ENDLIST") -> ended = true
            }
        }
        return (if (ended) (total * 1000).toLong() else C.TIME_UNSET) to target.coerceAtLeast(1_000L)
    }

    private fun hls(text: String): StreamInfo {
        val lines = text.lineSequence().map(String::trim).toList()
        if (lines.none { it.startsWith("#EXT-X-STREAM-INF") }) {
            val (durationMs, target) = mediaPlaylist(text)
            // A media playlist with no variants always reports fixed H.264 and AAC formats,
            // whereas the library learns the real formats by loading the first segment.
            return StreamInfo(listOf(listOf(video(MimeTypes.VIDEO_H264).build()), listOf(audio(MimeTypes.AUDIO_AAC).build())),
                durationMs, DEFAULT_BITRATE, mediaPlaylist = "", targetDurationMs = target)
        }
        val variants = mutableListOf<Pair<Map<String, String>, String>>()
        lines.forEachIndexed { i, line ->
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                val uri = lines.drop(i + 1).firstOrNull { it.isNotEmpty() && !it.startsWith("#") } ?: return@forEachIndexed
                variants += attributes(line) to uri
            }
        }
        val media = lines.filter { it.startsWith("#EXT-X-MEDIA:") }.map(::attributes)
        val videoFormats = variants.sortedByDescending { it.first["BANDWIDTH"]?.toLongOrNull() ?: 0L }.mapNotNull { (a, _) ->
            val resolution = a["RESOLUTION"]?.split('x')?.mapNotNull(String::toIntOrNull)
            val mime = codecMime(a["CODECS"], true) ?: if (resolution != null || a["CODECS"] == null) MimeTypes.VIDEO_H264 else null
            mime?.let {
                video(it).setCodecs(codecOf(a["CODECS"], true)?.first)
                    .apply { if (resolution?.size == 2) setWidth(resolution[0]).setHeight(resolution[1]) }
                    .apply { a["FRAME-RATE"]?.toFloatOrNull()?.let { rate -> setFrameRate(rate) } }
                    .build()
            }
        }
        val audioMime = codecMime(variants.firstOrNull()?.first?.get("CODECS"), false) ?: MimeTypes.AUDIO_AAC
        val audio = media.filter { it["TYPE"] == "AUDIO" }.map {
            audio(audioMime, it["CHANNELS"]?.substringBefore('/')?.toIntOrNull() ?: 2)
                .setLanguage(it["LANGUAGE"]).setLabel(it["NAME"]).build()
        }.ifEmpty { if (variants.any { codecMime(it.first["CODECS"], false) != null } || variants.none { it.first["CODECS"] != null }) listOf(audio(audioMime).build()) else emptyList() }
        val text = media.filter { it["TYPE"] == "SUBTITLES" || it["TYPE"] == "CLOSED-CAPTIONS" }.map {
            val id = it["INSTREAM-ID"].orEmpty()
            Format.Builder()
                .setSampleMimeType(when {
                    it["TYPE"] == "SUBTITLES" -> MimeTypes.TEXT_VTT
                    id.startsWith("SERVICE") -> MimeTypes.APPLICATION_CEA708
                    else -> MimeTypes.APPLICATION_CEA608
                })
                .setAccessibilityChannel(id.removePrefix("CC").removePrefix("SERVICE").toIntOrNull() ?: Format.NO_VALUE)
                .setLanguage(it["LANGUAGE"]).setLabel(it["NAME"])
                .setSelectionFlags(if (it["FORCED"] == "YES") C.SELECTION_FLAG_FORCED else 0)
                .build()
        }
        val bitrate = variants.mapNotNull { it.first["BANDWIDTH"]?.toLongOrNull() }.maxOrNull() ?: DEFAULT_BITRATE
        val groups = listOfNotNull(videoFormats.takeIf { it.isNotEmpty() }) + audio.map { listOf(it) } + text.map { listOf(it) }
        return StreamInfo(groups, C.TIME_UNSET, bitrate, masterVariant = variants.maxByOrNull {
            it.first["BANDWIDTH"]?.toLongOrNull() ?: 0L
        }?.second)
    }

    private fun u8(b: ByteArray, i: Int) = b[i].toInt() and 0xFF
    private fun u32(b: ByteArray, i: Int) =
        (u8(b, i).toLong() shl 24) or (u8(b, i + 1).toLong() shl 16) or (u8(b, i + 2).toLong() shl 8) or u8(b, i + 3).toLong()
}
