/*
 * Streams parsed XMLTV programmes to a data file in the guide directory, remembering each record's
 * offset per channel id, then writes the index openSaved reads back. Data file
 * guide-<key>-<n>.epg holds records of long start, long stop, UTF title, UTF desc. Index
 * guide-<key>.idx holds int version 1, UTF data file name, int id count, then per id UTF id, int
 * offset count and the long offsets, then int name count, and per name UTF name, int id count and
 * the UTF ids. The index is written to a temporary file that replaces the old one only once
 * complete, so a failed parse leaves the previous saved guide in place.
 */
package com.cyterix.easyplayer

import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.OutputStream

internal class XmltvDisk(private val directory: File, private val key: String?) {
    /**
     * Counts every byte handed to the buffer, as a Long, so each record's offset is exact even
     * past 2 GB, where DataOutputStream.size() stops counting.
     */
    private class Counting(target: OutputStream) : FilterOutputStream(target) {
        var written = 0L
        override fun write(b: Int) { out.write(b); written++ }
        override fun write(b: ByteArray, off: Int, len: Int) { out.write(b, off, len); written += len }
    }

    /**
     * Named guide-<key>-<digits>.epg, which openSaved accepts and Xtream's cleanup recognises;
     * without a key the file only backs the returned guide and is never indexed.
     */
    private val data = File.createTempFile(if (key != null) "guide-$key-" else "guide-", ".epg", directory)
        .also { if (key == null) it.deleteOnExit() }
    private val counter: Counting
    private val output: DataOutputStream

    init {
        try {
            counter = Counting(BufferedOutputStream(FileOutputStream(data), 65_536))
            output = DataOutputStream(counter)
        } catch (error: IOException) {
            data.delete()
            throw error
        }
    }

    /** Offsets of each id's records, in the order ids were first added. */
    private val offsets = LinkedHashMap<String, MutableList<Long>>()
    private var partialIndex: File? = null
    private var closed = false

    fun size(id: String): Int = offsets[id]?.size ?: 0

    fun channels(): Int = offsets.size

    fun add(id: String, programme: Programme) {
        offsets.getOrPut(id) { mutableListOf() }.add(counter.written)
        output.writeLong(programme.start)
        output.writeLong(programme.end)
        output.writeUTF(programme.title)
        output.writeUTF(programme.description)
    }

    /**
     * Closes the data file and writes the index. With no programmes stored, nothing is saved, the
     * data file is removed and null is returned so the caller keeps its in-memory result.
     */
    fun finish(aliases: Map<String, Set<String>>): XmltvGuide? {
        close()
        if (offsets.isEmpty()) {
            data.delete()
            return null
        }
        if (key != null) {
            val partial = File.createTempFile("guide-$key.", ".tmp", directory).also { partialIndex = it }
            DataOutputStream(BufferedOutputStream(FileOutputStream(partial), 65_536)).use { index ->
                index.writeInt(1)
                index.writeUTF(data.name)
                index.writeInt(offsets.size)
                offsets.forEach { (id, list) ->
                    index.writeUTF(id)
                    index.writeInt(list.size)
                    list.forEach(index::writeLong)
                }
                index.writeInt(aliases.size)
                aliases.forEach { (name, ids) ->
                    index.writeUTF(name)
                    index.writeInt(ids.size)
                    ids.forEach(index::writeUTF)
                }
            }
            if (!partial.renameTo(File(directory, "guide-$key.idx"))) throw IOException("Unable to store XMLTV guide")
            partialIndex = null
        }
        return diskGuide(data, offsets, aliases)
    }

    /** Closes and deletes the partial data and index files; safe to call more than once. */
    fun abort() {
        runCatching { close() }
        data.delete()
        partialIndex?.delete()
        partialIndex = null
    }

    private fun close() {
        if (closed) return
        closed = true
        output.close()
    }
}
