/*
 * Builds provider request URLs: base reduces a pasted server address to scheme, authority and base
 * path, and url appends a path and a query that starts with the account credentials.
 */
package com.cyterix.easyplayer

import java.net.URI
import java.net.URLEncoder

internal object XtreamEndpoint {
    fun encode(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    fun base(value: String): String {
        val input = value.trim()
        val uri = runCatching { URI(if ("://" in input) input else "http://$input") }.getOrNull()
            ?: error("Invalid provider server address")
        require(uri.scheme.lowercase() in setOf("http", "https") && !uri.host.isNullOrBlank() && uri.rawUserInfo == null) {
            "Invalid provider server address"
        }
        val path = (uri.rawPath ?: "").trimEnd('/')
        // A pasted API or playlist endpoint is reduced to the server's base path
        val endpoint = setOf("player_api.php", "get.php", "xmltv.php")
        val normalizedPath = if (path.substringAfterLast('/').lowercase() in endpoint) path.substringBeforeLast('/', "") else path
        return "${uri.scheme.lowercase()}://${uri.rawAuthority}$normalizedPath"
    }

    fun url(account: Account, path: String, params: Map<String, String> = emptyMap()): String {
        // The linked map keeps username and password first; a params entry with the same key
        // replaces them.
        val query = linkedMapOf("username" to account.username, "password" to account.password).also { it.putAll(params) }
        return "${base(account.provider.url)}/$path?${query.entries.joinToString("&") { "${encode(it.key)}=${encode(it.value)}" }}"
    }
}
