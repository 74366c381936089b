/*
 * Builds an XmltvGuide over the index keys whose loader reads a key's programmes on demand by
 * seeking to each stored offset in the file, which is reopened for every lookup.
 */
package com.cyterix.easyplayer

import java.io.File
import java.io.RandomAccessFile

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
