/*
 * Turns a JSON guide response into Programme entries. Each listing's title and description pass
 * through GuideValue.text, and start and end times are resolved from several candidate keys. The
 * finished list goes through GuideValue.clean.
 */
package com.cyterix.easyplayer

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParserException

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

/*
 * Maps a guide-import failure to a short user-facing reason by scanning the exception and up to
 * seven of its causes, testing categories in a fixed priority.
 */
fun Throwable.guideFailureReason(): String =
    generateSequence(this) { it.cause }.take(8).toList().let { chain ->
        when {
            // The first matching branch wins, so an HTTP status anywhere in the chain is reported
            // even when a timeout or parse error also appears.
            chain.filterIsInstance<ProviderHttpError>().firstOrNull() != null ->
                "Provider returned HTTP ${chain.filterIsInstance<ProviderHttpError>().first().status}"
            chain.any { it is SocketTimeoutException } -> "Provider guide timed out"
            // Message text is also matched here, so errors that only carry a "limit exceeded"
            // message count as size failures.
            chain.any { it is ProviderResponseTooLarge || it.message.orEmpty().contains("limit exceeded") } ->
                "Provider guide exceeds import limits"
            chain.any { it is UnknownHostException || it is ConnectException } ->
                "Could not connect to the guide server"
            chain.any { it is SSLException } -> "Guide server certificate/connection failed"
            chain.any { it is XmlPullParserException || it.message.orEmpty() in listOf("Incomplete XMLTV response", "Provider did not return an XMLTV guide") } ->
                "Provider returned an invalid XMLTV guide"
            else -> "Provider guide could not be imported"
        }
    }
