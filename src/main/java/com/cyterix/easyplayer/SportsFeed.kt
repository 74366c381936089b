/*
 * Access to the sports feed: whether the Sports screens are offered, and one blocking GET of a
 * feed endpoint with its single query parameter. The feed's address is the panel config's
 * sportsFeedUrl, read from the stored copy of the config.
 */
package com.cyterix.easyplayer

import org.json.JSONObject

/** Sports shows in the preview playlist, or when the panel config turns the beta on. */
fun NNActivity.sportsAvailable(): Boolean = demo || sportsTvBeta

/** GET <sportsFeedUrl>/<name>?<param>=<value>; throws when the feed cannot be read. */
fun NNActivity.sportsData(name: String, param: String, value: String): JSONObject {
    val base = runCatching { JSONObject(prefs.getString("config", "{}")!!) }.getOrDefault(JSONObject()).optString("sportsFeedUrl")
    return net.json("${base.trimEnd('/')}/$name?$param=${net.enc(value)}")
}
