/*
 * Saves and loads the live category and channel lists as a versioned binary file: a version int,
 * then a count-prefixed list of categories, then a count-prefixed list of channels. read consumes
 * fields in exactly the order write emits them, so both must change together. write goes through a
 * temporary file that replaces the target only once it is fully written.
 */
package com.cyterix.easyplayer

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException

object LiveCatalogDisk {
    private const val VERSION = 1
    private const val MAX_CATEGORIES = 20_000
    private const val MAX_CHANNELS = 200_000

    /**
     * Any failure, including a version mismatch, an out-of-range count or a truncated file, yields
     * null instead of an exception.
     */
    fun read(file: File): Pair<List<Category>, List<Channel>>? =
        runCatching {
            DataInputStream(file.inputStream().buffered()).use { input ->
                require(input.readInt() == VERSION)
                val categories = List(readCount(input, MAX_CATEGORIES)) {
                    Category(input.readUTF(), input.readUTF())
                }
                val channels = List(readCount(input, MAX_CHANNELS)) {
                    Channel(input.readUTF(), input.readUTF(), input.readUTF(), input.readUTF(),
                        input.readUTF(), epgId = input.readUTF(), archive = input.readBoolean(),
                        archiveDays = input.readInt(), added = input.readLong())
                }
                categories to channels
            }
        }.getOrNull()

    /**
     * Rejects negative or oversized counts before List() allocates from them.
     */
    private inline fun readCount(input: DataInputStream, limit: Int): Int =
        input.readInt().also { require(it in 0..limit) }

    @Throws(IOException::class)
    fun write(file: File, playlist: Pair<List<Category>, List<Channel>>) {
        val (categories, channels) = playlist
        // Playlists over the limits are not saved and no error is raised, so every saved file
        // stays within what read accepts.
        if (categories.size > MAX_CATEGORIES || channels.size > MAX_CHANNELS) return
        val directory = requireNotNull(file.parentFile)
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IOException("Unable to save live channels")
        }
        // Created beside the target so the rename stays within one directory.
        val partial = File.createTempFile("live-", ".tmp", directory)
        try {
            DataOutputStream(partial.outputStream().buffered()).use { output ->
                output.writeInt(VERSION)
                output.writeInt(categories.size)
                categories.forEach {
                    output.writeUTF(it.id)
                    output.writeUTF(it.name)
                }
                output.writeInt(channels.size)
                channels.forEach {
                    output.writeUTF(it.id)
                    output.writeUTF(it.name)
                    output.writeUTF(it.category)
                    output.writeUTF(it.icon)
                    output.writeUTF(it.extension)
                    output.writeUTF(it.epgId)
                    output.writeBoolean(it.archive)
                    output.writeInt(it.archiveDays)
                    output.writeLong(it.added)
                }
            }
            if (!partial.renameTo(file)) throw IOException("Unable to replace saved live channels")
        } finally {
            // Removes the temp file if writing or renaming failed; after a successful rename this
            // path no longer exists.
            partial.delete()
        }
    }
}
