/*
 * The data screens read: in preview (demo) mode the playlist bundled as demo-data.json, with
 * programmes generated from each live channel's repeating schedule; otherwise the signed-in
 * provider's data, from the loaded catalogs when present or else from the provider. All of these
 * block, so callers run them off the main thread.
 */
package com.cyterix.easyplayer

import org.json.JSONObject

private val demoData: JSONObject by lazy {
    JSONObject(NNActivity::class.java.getResourceAsStream("/demo-data.json")!!.use { it.readBytes().toString(Charsets.UTF_8) })
}

fun NNActivity.dataCategories(kind: String): List<Category> {
    if (demo) return demoData.getJSONArray("${kind}_categories").objects().map { Category(it.getString("id"), it.getString("name")) }
    categories[kind]?.let { return it }
    val a = requireNotNull(account) { "No playlist signed in" }
    return if (kind == "live") net.livePlaylist(a).first else net.categories(a, kind)
}

fun NNActivity.dataCatalog(kind: String): List<Channel> {
    if (demo) {
        if (demoLiveOnly && kind != "live") return emptyList()
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        return demoData.getJSONArray(kind).objects().map {
            Channel(
                it.getString("id"), it.getString("name"), it.getString("category"), it.optString("icon"),
                it.optString("ext", "mp4"), kind == "series", it.optString("epg"), it.optInt("archive_days") > 0,
                it.optInt("archive_days"), it.optLong("added_days_ago").takeIf { d -> d > 0 }?.let { d -> now - d * day } ?: 0
            )
        }
    }
    catalogs[kind]?.let { return it }
    val a = requireNotNull(account) { "No playlist signed in" }
    return if (kind == "live") net.livePlaylist(a).second else net.catalog(a, kind)
}

/**
 * Demo: the channel's schedule repeated from the epoch (shifted by its shift_minutes) from twelve
 * hours ago to twelve hours ahead. Otherwise the provider's upcoming programmes.
 */
fun NNActivity.dataGuide(channel: Channel): List<Programme> {
    if (!demo) return net.guide(requireNotNull(account) { "No playlist signed in" }, channel)
    val row = demoData.getJSONArray("live").objects().firstOrNull { it.getString("id") == channel.id } ?: return emptyList()
    val slots = demoData.getJSONObject("schedules").optJSONArray(row.optString("schedule"))?.objects().orEmpty()
    val minute = 60_000L
    val cycle = slots.sumOf { it.getInt("minutes") } * minute
    if (cycle == 0L) return emptyList()
    val now = System.currentTimeMillis()
    val shift = row.optInt("shift_minutes") * minute
    var at = Math.floorDiv(now - 12 * 3_600_000L - shift, cycle) * cycle + shift
    return buildList {
        while (at < now + 12 * 3_600_000L) {
            for (slot in slots) {
                val end = at + slot.getInt("minutes") * minute
                add(Programme(slot.getString("title"), slot.getString("desc"), at, end))
                at = end
            }
        }
    }
}
