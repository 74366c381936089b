/*
 * Maps a guide-import failure to a short user-facing reason by scanning the exception and up to
 * seven of its causes, testing categories in a fixed priority.
 */
package com.cyterix.easyplayer

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import org.xmlpull.v1.XmlPullParserException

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
