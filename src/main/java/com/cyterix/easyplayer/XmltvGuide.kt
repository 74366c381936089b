/*
 * An account's XMLTV listings, held either in memory (programmes by channel id) or on disk (the
 * index keys plus a loader that reads one key's programmes from the backing file on demand).
 * forChannel looks a channel up by its EPG id first, then by its lowercased display name through
 * the aliases; each alias may point to several channel ids, tried in order. Disk reads are kept in
 * a small least-recently-used cache.
 */
package com.cyterix.easyplayer

import java.io.File
import java.io.RandomAccessFile

class XmltvGuide private constructor(
    /** The data file a disk guide reads from; null for a guide held in memory. */
    val backingFile: File?,
    private val keys: Set<String>,
    private val aliases: Map<String, Set<String>>,
    private val loader: (String) -> List<Programme>
) {
    /** In-memory guide: programmes already cleaned and sorted per channel id. */
    constructor(programs: Map<String, List<Programme>>, aliases: Map<String, Set<String>>) :
        this(null, programs.keys, aliases, { key: String -> programs[key].orEmpty() })

    /** Disk guide: keys are the channel ids in the index, and loader reads one id's programmes. */
    constructor(keys: Set<String>, names: Map<String, Set<String>>, file: File, loader: (String) -> List<Programme>) :
        this(file, keys, names, loader)

    /** Number of channel ids that have listings. */
    val channelCount: Int get() = keys.size

    /**
     * Access-ordered, so past 256 channels the least recently read one is dropped; only disk
     * reads are cached, and access is guarded by synchronizing on the map.
     */
    private val loaded = object : LinkedHashMap<String, List<Programme>>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<Programme>>) = size > 256
    }

    /**
     * The EPG id wins when it has listings; otherwise the first channel id behind the lowercased
     * display name that has listings is used. No match gives an empty list. A failed disk read
     * throws, so callers can fall back to another source.
     */
    fun forChannel(channel: Channel): List<Programme> {
        if (channel.epgId.isNotEmpty() && channel.epgId in keys) return programmes(channel.epgId)
        // Aliases were stored trimmed, cut to 256 characters and lowercased, so the name is too.
        val name = channel.name.trim().take(256).lowercase()
        if (name.isEmpty()) return emptyList()
        for (id in aliases[name].orEmpty()) {
            if (id in keys) programmes(id).takeIf { it.isNotEmpty() }?.let { return it }
        }
        return emptyList()
    }

    private fun programmes(key: String): List<Programme> {
        if (backingFile == null) return loader(key)
        synchronized(loaded) { loaded[key]?.let { return it } }
        // The file is read outside the lock; two threads may read the same key and the last one
        // stored wins.
        val result = loader(key)
        synchronized(loaded) { loaded[key] = result }
        return result
    }
}

/*
 * Builds an XmltvGuide over the index keys whose loader reads a key's programmes on demand by
 * seeking to each stored offset in the file, which is reopened for every lookup.
 */
internal fun diskGuide(file: File, index: Map<String, List<Long>>, names: Map<String, Set<String>>) = XmltvGuide(index.keys, names, file) { key ->
    val offsets = index[key].orEmpty()
    if (offsets.isEmpty()) emptyList() else RandomAccessFile(file, "r").use { input ->
        GuideValue.clean(offsets.map {
            input.seek(it)
            val start = input.readLong()
            val stop = input.readLong()
            val title = input.readUTF()
            val desc = input.readUTF()
            Programme(title, desc, start, stop)
        })
    }
}
