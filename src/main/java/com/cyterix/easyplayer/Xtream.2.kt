/*
 * Converts a JSONArray to its object elements, skipping entries that are not objects.
 */
package com.cyterix.easyplayer

import org.json.JSONArray
import org.json.JSONObject

internal fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).mapNotNull { index -> optJSONObject(index) }

@JvmName("objectsOf")
internal fun objects(a: JSONArray) = a.objects()
