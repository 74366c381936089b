/*
 * Prefers a non-empty XMLTV result. Otherwise it calls the provider API and returns its list even
 * if empty, then falls back to an empty XMLTV list. If both fail, it throws with the API failure
 * as the cause, or the XMLTV failure if the API gave none.
 */
package com.cyterix.easyplayer

object GuideFallback {
    fun load(xml: Result<List<Programme>>, api: () -> List<Programme>): List<Programme> {
        xml.getOrNull()?.takeIf { it.isNotEmpty() }?.let { return it }
        val providerApi = runCatching(api)
        providerApi.getOrNull()?.let { return it }
        xml.getOrNull()?.let { return it }
        throw IllegalStateException("Provider guide unavailable", providerApi.exceptionOrNull() ?: xml.exceptionOrNull())
    }
}
