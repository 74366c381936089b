/*
 * Maps a catalog fetch failure to a short message, checking the cases in order; any other
 * throwable gets a generic text.
 */
package com.cyterix.easyplayer

import android.util.MalformedJsonException
import java.net.SocketTimeoutException
import org.json.JSONException

internal fun Throwable.providerCatalogFailure(): String = when {
    this is ProviderHttpError -> "HTTP $status"
    this is ProviderResponseTooLarge -> "Catalog exceeds download limit"
    this is SocketTimeoutException -> "Provider timed out"
    this is JSONException || this is MalformedJsonException -> "Invalid catalog response"
    else -> "Provider request failed"
}
