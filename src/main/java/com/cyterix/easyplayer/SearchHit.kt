/*
 * Titles a hit by its programme, or else by its channel name, and derives match text from that
 * title.
 */
package com.cyterix.easyplayer

internal data class SearchHit(
    val section: SearchSection,
    val channel: Channel,
    val programme: Programme? = null,
) {
    val title = programme?.title ?: channel.name
    val normalized = SearchPolicy.normalize(title)
    val matchTitle = if (section == SearchSection.LIVE) SearchPolicy.channelName(title) else normalized
    /**
     * Start is null for channel-only hits, so those keys match on section and channel alone.
     */
    val key = SearchKey(section, channel.id, programme?.start)
}
