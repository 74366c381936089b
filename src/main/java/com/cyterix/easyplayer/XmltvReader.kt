/*
 * Turns an XMLTV stream into an XmltvGuide, and reopens a guide previously written to disk from
 * its saved index. parse pulls tokens one at a time, tracking whether it is inside a programme or
 * channel and which child element's text it is collecting. It filters and caps each finished
 * programme, then stores it in memory or hands it to XmltvDisk. Channel display names become
 * lowercase aliases pointing to channel ids. openSaved checks the index's version, data file name,
 * counts and offsets before passing them to diskGuide; any failure yields null.
 */
package com.cyterix.easyplayer

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

object XmltvReader {
    fun openSaved(directory: File, key: String): XmltvGuide? = runCatching {
        DataInputStream(BufferedInputStream(FileInputStream(File(directory, "guide-$key.idx")))).use { input ->
            require(input.readInt() == 1)
            val name = input.readUTF()
            // The check File(name).name == name rejects names containing a path separator.
            require(name.startsWith("guide-$key-") && name.endsWith(".epg") && File(name).name == name)
            val file = File(directory, name); require(file.isFile)
            val size = file.length()
            val index = mutableMapOf<String, List<Long>>()
            repeat(readCount(input, 20_000)) {
                val key = input.readUTF()
                // Every offset must fall inside the data file, so later seeks in diskGuide begin
                // within it.
                index[key] = List(readCount(input, 2_048)) { input.readLong().also { offset -> require(offset in 0 until size) } }
            }
            val names = mutableMapOf<String, Set<String>>()
            repeat(readCount(input, 60_000)) {
                val name = input.readUTF()
                names[name] = buildSet { repeat(readCount(input, 30_000)) { add(input.readUTF()) } }
            }
            diskGuide(file, index, names)
        }
    }.getOrNull()

    /**
     * Reads a length prefix and rejects negatives or values above max, for example more than 2,048
     * offsets for one channel.
     */
    private fun readCount(input: DataInputStream, max: Int): Int {
        val value = input.readInt()
        require(value in 0..max)
        return value
    }

    fun parse(input: InputStream, now: Long = System.currentTimeMillis(), directory: File? = null, cacheKey: String? = null): XmltvGuide {
        // With a directory, programmes go through XmltvDisk instead of the in-memory map.
        if (directory != null && !directory.isDirectory && !directory.mkdirs()) throw IOException("Unable to store XMLTV guide")
        val disk = directory?.let { XmltvDisk(it, cacheKey) }
        try {
            val parser = XmlPullParserFactory.newInstance().newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            // DOCTYPE processing is switched off only when the parser already has it on; the
            // DOCDECL branch below still rejects inline entity declarations.
            if (parser.getFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL)) parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false)
            parser.setInput(BufferedInputStream(input, 65_536), null)
            val dates = TimestampCache()
            val programs = LinkedHashMap<String, MutableList<Programme>>()
            val aliases = LinkedHashMap<String, MutableSet<String>>()
            // target names the child element whose text is being gathered, and depth records its
            // nesting level so the matching end tag can be found.
            var id = ""; var channelId = ""; var start = 0L; var stop = 0L; var title = ""; var desc = ""; var target = ""; var depth = 0
            var rootClosed = false; var root = false; var programmeCount = 0; var channelCount = 0; var aliasCount = 0; var retained = 0; var inProgramme = false; var inChannel = false; val text = StringBuilder()
            while (true) {
                val event = parser.nextToken(); if (event == XmlPullParser.END_DOCUMENT) break
                // Checked on every token, so any element nested deeper than 32 aborts the parse.
                if (parser.depth > 32) throw IOException("XMLTV nesting is too deep")
                when (event) {
                    XmlPullParser.START_TAG -> {
                        val name = parser.name
                        if (parser.depth == 1) {
                            if (name != "tv") throw IOException("Provider did not return an XMLTV guide")
                            root = true
                        }
                        if (name == "channel" && parser.depth == 2) {
                            if (++channelCount > 30_000) throw IOException("XMLTV channel limit exceeded")
                            channelId = parser.getAttributeValue(null, "id").orEmpty().take(512); inChannel = true
                        }
                        if (name == "programme" && parser.depth == 2) {
                            if (++programmeCount > 1_000_000) throw IOException("XMLTV programme limit exceeded")
                            inProgramme = true
                            id = parser.getAttributeValue(null, "channel").orEmpty().take(512)
                            // A missing attribute becomes 0, which the retention check below
                            // rejects.
                            start = timestamp(dates, parser.getAttributeValue(null, "start")); stop = timestamp(dates, parser.getAttributeValue(null, "stop"))
                            title = ""; desc = ""
                        }
                        // Only direct children at depth 3 are captured; by precedence this reads
                        // (inProgramme and title or desc) or (inChannel and display-name).
                        if (inProgramme && parser.depth == 3 && name in setOf("title", "desc") || inChannel && parser.depth == 3 && name == "display-name") { target = name; depth = parser.depth; text.clear() }
                    }
                    XmlPullParser.END_TAG -> {
                        // Becomes true only when the root tv element closes, showing the document
                        // was read to its end.
                        rootClosed = rootClosed || parser.depth == 1 && parser.name == "tv"
                        if (target.isNotEmpty() && parser.depth == depth) {
                            val value = text.toString().trim()
                            when (target) {
                                "title" -> if (title.isEmpty()) title = value
                                "desc" -> if (desc.isEmpty()) desc = value
                                "display-name" -> if (channelId.isNotBlank() && value.isNotBlank()) {
                                    // One lowercased name can collect several channel ids; after
                                    // 60,000 aliases the count keeps rising but new ones are
                                    // dropped.
                                    if (aliasCount < 60_000) aliases.getOrPut(value.take(256).lowercase()) { linkedSetOf() }.add(channelId)
                                    aliasCount++
                                }
                            }
                            target = ""
                        }
                        if (parser.name == "programme" && parser.depth == 2) {
                            // Keep programmes ending within the last week and starting within the next day
                            if (id.isNotBlank() && start > 0 && stop > start && stop > now - 604_800_000L && start < now + 86_400_000L) {
                                // count is this channel's programmes so far; a new channel is
                                // refused once 20,000 exist, and a full channel silently drops
                                // programmes past 2,048.
                                val count = disk?.size(id) ?: programs[id]?.size ?: 0
                                if (count == 0 && (disk?.channels() ?: programs.size) >= 20_000) throw IOException("XMLTV channel limit exceeded")
                                if (count < 2_048) {
                                    // retained counts only kept programmes: at most 100,000 in
                                    // memory or 600,000 on disk.
                                    if (++retained > if (disk == null) 100_000 else 600_000) throw IOException("XMLTV retained guide limit exceeded")
                                    val value = Programme(title.ifBlank { "No title" }.take(512), desc.take(2_048), start, stop)
                                    if (disk != null) disk.add(id, value) else programs.getOrPut(id) { mutableListOf() }.add(value)
                                }
                            }
                            inProgramme = false
                        }
                        if (parser.name == "channel" && parser.depth == 2) inChannel = false
                    }
                    // Text split across several tokens accumulates up to 4,096 chars; with 4,000
                    // already held, only the first 96 of the next chunk are appended.
                    XmlPullParser.TEXT, XmlPullParser.CDSECT, XmlPullParser.ENTITY_REF -> if (target.isNotEmpty() && text.length < 4_096) text.append(parser.text.orEmpty().take(4_096 - text.length))
                    XmlPullParser.DOCDECL -> if (parser.text.orEmpty().contains("<!ENTITY", ignoreCase = true)) throw IOException("Unsupported XMLTV entity declaration")
                }
            }
            // root proves the first element was tv and rootClosed proves it closed.
            if (!root || !rootClosed) throw IOException("Incomplete XMLTV response")
            // A non-null result from finish is the guide; otherwise the in-memory maps are used.
            disk?.finish(aliases)?.let { return it }
            return XmltvGuide(programs.mapValues { GuideValue.clean(it.value) }, aliases)
        } catch (error: Exception) { disk?.abort(); throw error }
    }

    /**
     * Repeated start or stop strings are parsed once and then read from the cache.
     */
    private fun timestamp(cache: TimestampCache, value: String?) = value?.let { cache.getOrPut(it) { GuideValue.timestamp(it) } } ?: 0L
}
