/*
 * Performs an HTTP GET that follows at most five redirects by hand. It rejects non-http schemes,
 * repeated addresses and https-to-http hops, and one 90-second deadline covers every hop and the
 * body read. A 2xx body is checked for the gzip magic bytes and decompressed if they are present,
 * then passed to consume with both the raw and decoded streams wrapped using maxBytes. The
 * connection is disconnected after every hop.
 */
package com.cyterix.easyplayer

import java.io.InputStream
import java.io.IOException
import java.io.PushbackInputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.zip.GZIPInputStream

/** Shared GET transport for provider requests. A total deadline keeps a dead redirect chain
 * or server from blocking indefinitely. */
class ProviderTransport(private val agent: () -> String) {
    /**
     * Opens and decodes one response without buffering the full body. Redirects are followed
     * manually so an https address is never downgraded to http.
     */
    fun <T> read(
        url: String,
        maxBytes: Long = 20_000_000L,
        consume: (InputStream) -> T
    ): T {
        var current = URL(url)
        val seen = mutableSetOf<String>()
        val deadline = System.nanoTime() + 90_000_000_000
        repeat(6) { attempt ->
            if (System.nanoTime() > deadline) throw SocketTimeoutException("Provider response timed out")
            if (current.protocol !in setOf("http", "https") || !seen.add(current.toExternalForm())) {
                throw IOException("Invalid provider redirect")
            }
            val connection = (current.openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 20_000
                instanceFollowRedirects = false
                setRequestProperty("User-Agent", agent())
                setRequestProperty("Accept-Encoding", "gzip")
            }
            try {
                val code = connection.responseCode
                if (code in setOf(301, 302, 303, 307, 308)) {
                    // Attempt 5 is the sixth and last request, so a redirect here cannot be
                    // followed.
                    if (attempt == 5) throw IOException("Too many provider redirects")
                    val location = connection.getHeaderField("Location")?.takeIf { it.isNotBlank() }
                        ?: throw ProviderHttpError(code)
                    // A relative Location resolves against the current address.
                    val next = URL(current, location)
                    if (current.protocol == "https" && next.protocol != "https") {
                        throw IOException("Provider redirected to an insecure address")
                    }
                    current = next
                    return@repeat
                }
                if (code !in 200..299) throw ProviderHttpError(code)
                return connection.inputStream.use { raw ->
                    val limited = LimitedProviderInput(raw, maxBytes, deadline)
                    val buffered = PushbackInputStream(limited, 2)
                    val first = buffered.read()
                    val second = buffered.read()
                    // Unreading in reverse order puts the first byte back in front, so the next
                    // reader sees the stream unchanged.
                    if (second >= 0) buffered.unread(second)
                    if (first >= 0) buffered.unread(first)
                    val input = if (first == 0x1f && second == 0x8b) GZIPInputStream(buffered) else buffered
                    // The decoded stream gets its own LimitedProviderInput with the same maxBytes
                    // and deadline, and consume reads through that wrapper.
                    LimitedProviderInput(input, maxBytes, deadline).use(consume)
                }
            } finally {
                connection.disconnect()
            }
        }
        throw IOException("Too many provider redirects")
    }
}
