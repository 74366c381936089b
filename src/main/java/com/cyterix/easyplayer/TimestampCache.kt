/*
 * Holds at most 8,192 entries, and each read refreshes an entry's age.
 */
package com.cyterix.easyplayer

// Bounded LRU cache of parsed XMLTV timestamps
internal class TimestampCache : LinkedHashMap<String, Long>(4_096, .75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>?) = size > 8_192
}
