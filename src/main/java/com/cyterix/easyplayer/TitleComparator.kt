/*
 * Orders channels by their entry in the titles map, with untitled channels first.
 */
package com.cyterix.easyplayer

internal class TitleComparator(private val titles: Map<String, String>) : Comparator<Channel> {
    override fun compare(a: Channel, b: Channel): Int {
        // compareValues ranks a null, meaning a missing title, before any string.
        return compareValues(titles[a.id], titles[b.id])
    }
}
