/*
 * The panel config: where it is fetched from (prefs "panel_config_url", else the manifest's
 * panel_config_url meta-data), fetching it with net.json and keeping the copy in prefs "config",
 * and applying it: the provider list, the accent (a local accent wins), the feature switches and
 * the app release it announces.
 */
package com.cyterix.easyplayer

import android.content.pm.PackageManager
import android.graphics.Color
import java.io.File
import org.json.JSONObject

internal const val defaultAccent = 0xFF4F8CFF.toInt()

fun NNActivity.panelConfigUrl(): String = prefs.getString("panel_config_url", null)
    ?: runCatching { packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData?.getString("panel_config_url") }.getOrNull().orEmpty()

fun NNActivity.applyConfig(config: JSONObject) {
    val list = config.optJSONArray("providers")?.objects().orEmpty()
        .map { Provider(it.optString("id"), it.optString("name"), it.optString("url")) }
        .filter { it.id.isNotBlank() && it.url.isNotBlank() }
    providers = list
    accent = if (prefs.contains("local_accent")) prefs.getInt("local_accent", defaultAccent)
        else runCatching { Color.parseColor(config.optString("accent")) }.getOrDefault(defaultAccent)
    ui.waves.invalidate()
    recordingEnabled = config.optBoolean("recordingEnabled", false)
    multiviewVisible = config.optBoolean("multiviewVisible", true)
    sportsTvBeta = config.optBoolean("sportsTvBeta", false)
    panelPlayback = config.optJSONObject("panelPlayback")
}

/** Fetches the config off the main thread; done gets it after it was stored and applied. */
private fun NNActivity.fetchConfig(done: (JSONObject?) -> Unit) {
    val url = panelConfigUrl()
    workers.execute {
        val config = runCatching { net.json(url) }.onFailure { ErrorLog.record("Panel config could not be loaded", it) }.getOrNull()
        runOnUiThread {
            if (isDestroyed) return@runOnUiThread
            if (config != null) {
                prefs.edit().putString("config", config.toString()).apply()
                applyConfig(config)
                appUpdates.acceptConfig(config)
            }
            done(config)
        }
    }
}

/** Start-up: the cache folders, the saved config at once and a fresh one from the panel. */
fun NNActivity.startPanelConfig() {
    net.liveCatalogDirectory = File(filesDir, "live")
    net.guideDirectory = File(cacheDir, "guide")
    applyConfig(runCatching { JSONObject(prefs.getString("config", "{}")!!) }.getOrDefault(JSONObject()))
    val before = providers
    // The sign-in form shown meanwhile is rebuilt when the provider list changed.
    fetchConfig { if (screen == "login" && providers != before) showLogin() }
}

/** The login form's Refresh providers. */
fun NNActivity.refreshProviders() = fetchConfig { config ->
    if (config == null) message("Providers could not be loaded. Check your connection and try again.")
    else if (screen == "login") showLogin()
}

fun NNActivity.checkForAppUpdates() = appUpdates.check(panelConfigUrl())
