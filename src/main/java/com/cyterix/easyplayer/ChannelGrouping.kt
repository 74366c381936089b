/*
 * Exposes channels as a Grouping keyed by category, so callers can aggregate per category.
 */
package com.cyterix.easyplayer

internal class ChannelGrouping(private val source: Iterable<Channel>) : Grouping<Channel, String> {
    /**
     * Returns a fresh iterator each call, so the grouping can be aggregated more than once.
     */
    override fun sourceIterator(): Iterator<Channel> {
        return source.iterator()
    }

    override fun keyOf(element: Channel): String {
        return element.category
    }
}
