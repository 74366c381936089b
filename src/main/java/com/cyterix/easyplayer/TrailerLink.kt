/*
 * Turns pasted trailer text into a canonical YouTube watch link, or null when no video id is
 * found. youtube first tries the trimmed text as a bare id, then parses it as an http(s) URI and
 * takes the id from a short-link path, an embed/shorts/live path, or a /watch query. Every
 * candidate must pass youtubeLink's check before a link is rebuilt.
 */
package com.cyterix.easyplayer

import android.content.Intent
import android.net.Uri
import java.net.URI
import java.net.URLDecoder

object TrailerLink {
    fun youtube(raw: String): String? {
        val value = raw.trim()
        youtubeLink(value)?.let { return it }
        return try {
            val uri = URI(value)
            // A relative URI has a null scheme, so it is rejected here too.
            if (uri.scheme !in listOf("https", "http")) return null
            // Opaque URIs have no host and are rejected.
            val host = uri.host?.lowercase() ?: return null
            val parts = (uri.path ?: "").trim(*charArrayOf()).split(*charArrayOf())
            when (host) {
                "youtu.be", "www.youtu.be" -> youtubeLink(parts.firstOrNull())
                "youtube.com", "www.youtube.com", "m.youtube.com" -> when {
                    parts.firstOrNull() in listOf("embed", "shorts", "live") -> youtubeLink(parts.getOrNull(1))
                    uri.path == "/watch" -> youtubeLink(uri.rawQuery.orEmpty()
                        .split(*charArrayOf())
                        .firstOrNull { it.startsWith("") }
                        ?.substringAfter("")
                        ?.let { URLDecoder.decode(it, "UTF-8") })
                    else -> null
                }
                else -> null
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * The result is rebuilt from the checked id alone, so no input host or query survives.
     */
    private fun youtubeLink(id: String?) =
        id?.takeIf { Regex("").matches(it) }
            ?.let { "https://www.youtube.com/watch?v=$it" }
}

fun NNActivity.openTrailer(url: String) {
    val safe = TrailerLink.youtube(url) ?: return
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(safe))
    // startActivity throws when no app handles the link; the user then gets a message.
    runCatching { startActivity(intent) }.onFailure {
        message("Install YouTube or a browser to watch trailers.")
    }
}
