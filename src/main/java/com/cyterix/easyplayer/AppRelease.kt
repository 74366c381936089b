/*
 * Builds an AppRelease from the optional app_update config object and returns null if any field
 * fails a check.
 */
package com.cyterix.easyplayer

import java.net.URI
import org.json.JSONObject

internal data class AppRelease(val build: Long, val url: String, val required: Boolean) {
    companion object {
        fun fromConfig(config: JSONObject): AppRelease? {
            val update = config.optJSONObject("app_update") ?: return null
            val build = update.optString("version_code").toLongOrNull()
                ?.takeIf { it in 1..2_100_000_000L } ?: return null
            val url = update.optString("apkurl").trim()
            val uri = runCatching { URI(url) }.getOrNull() ?: return null
            // The URL must be https with a host, no user info or fragment, and at most 2048
            // characters. required is true only for an exact "yes".
            if (!uri.scheme.equals("https", true) || uri.host.isNullOrEmpty() ||
                uri.rawUserInfo != null || uri.rawFragment != null || url.length > 2048
            ) return null
            return AppRelease(build, url, update.optString("apkautoupdate") == "yes")
        }
    }
}
