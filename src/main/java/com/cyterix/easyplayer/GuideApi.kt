/*
 * Turns a JSON guide response into Programme entries. Each listing's title and description pass
 * through GuideValue.text, and start and end times are resolved from several candidate keys. The
 * finished list goes through GuideValue.clean.
 */
package com.cyterix.easyplayer

import java.io.IOException
import org.json.JSONObject

object GuideApi {
    @Throws(IOException::class)
    fun read(root: JSONObject, zone: String): List<Programme> {
        // A response without an epg_listings array yields an empty list rather than an error.
        val listings = root.optJSONArray("epg_listings") ?: return emptyList()
        // Key order in the readTime calls matters, because the first positive value found is used.
        return GuideValue.clean(listings.objects().map { item ->
            Programme(
                title = GuideValue.text(item.optString("title")),
                description = GuideValue.text(item.optString("description")),
                start = readTime(zone, item, listOf("start_timestamp"), listOf("start")),
                end = readTime(
                    zone,
                    item,
                    listOf("stop_timestamp", "end_timestamp"),
                    listOf("end", "stop")
                )
            )
        })
    }

    // Numeric epoch fields win; formatted dates in the given zone are the fallback, 0 when neither is positive.
    private fun readTime(zone: String, row: JSONObject, numeric: List<String>, dates: List<String>): Long =
        numeric.firstNotNullOfOrNull { key -> GuideValue.epoch(row.optString(key))?.takeIf { it > 0 } }
            ?: dates.firstNotNullOfOrNull { key -> GuideValue.timestamp(row.optString(key), zone)?.takeIf { it > 0 } }
            ?: 0L
}
