/*
 * Turns a series or movie info JSON object into a VodInfo. episodeRows walks the many shapes an
 * episode list can take and tags each episode object with a season implied by its position. read
 * then builds Channel and VodEpisode values, groups them by season and fills the show-level fields
 * from "info" and "movie_data". Seasons come out in ascending order, each deduplicated by id and
 * ordered by episode number.
 */
package com.cyterix.easyplayer

import org.json.JSONArray
import org.json.JSONObject

object VodInfoReader {
    /**
     * Pairs an episode object with the season implied by where it sat in the JSON, or null when
     * nothing implied one.
     */
    private data class EpisodeRow(val season: Int?, val value: JSONObject)

    // First usable value among the keys; blank, "null" and "N/A" count as missing.
    private fun JSONObject.text(vararg keys: String): String =
        keys.firstNotNullOfOrNull { key ->
            optString(key).trim().takeUnless { it.isBlank() || it.equals("null", ignoreCase = true) || it == "N/A" }
        }.orEmpty()

    private fun episodeRows(root: JSONObject): List<EpisodeRow> {
        val seasonArray = root.optJSONArray("seasons")
        val seasonObjects = seasonArray?.objects()
        // Season numbers by position in the "seasons" array, null where unparseable, so the Nth
        // nested episode list can map to a real season number.
        val seasons = seasonObjects?.map { season -> season.text("season_number", "season").toIntOrNull() }.orEmpty()
        val rows = mutableListOf<EpisodeRow>()
        fun collect(value: Any?, season: Int?, depth: Int) {
            // The depth cap bounds recursion on deeply nested JSON.
            if (depth > 6) return
            when (value) {
                is JSONArray -> for (i in 0 until value.length()) {
                    val child = value.opt(i)
                    // Only at the top level does an array position mean a season. For example,
                    // [[...],[...]] with seasons numbered 1 and 3 gives 1 and 3, and without
                    // usable numbers the index itself, 0 and 1.
                    val arrayPositionSeason = depth == 0 && (child is JSONArray || child is JSONObject && child.text("id", "stream_id", "episode_id").isEmpty())
                    collect(child, if (arrayPositionSeason) seasons.getOrNull(i) ?: i else season, depth + 1)
                }
                is JSONObject -> {
                    val explicit = value.text("season", "season_number").toIntOrNull() ?: season
                    when {
                        value.has("episodes") -> collect(value.opt("episodes"), explicit, depth + 1)
                        value.text("id", "stream_id", "episode_id").isNotEmpty() -> rows += EpisodeRow(explicit, value)
                        else -> value.keys().asSequence().filterNot { key -> key in setOf("info", "seasons") }.forEach { key ->
                            val child = value.opt(key)
                            val mappingSeason = !(child is JSONObject && child.text("id", "stream_id", "episode_id").isNotEmpty())
                            // A top-level map like {"2": [...]} takes its numeric key as the
                            // season, while non-numeric keys or id-bearing children keep the
                            // inherited season.
                            collect(child, if (depth == 0 && mappingSeason) key.toIntOrNull() ?: explicit else explicit, depth + 1)
                        }
                    }
                }
            }
        }
        // Season objects are entered at depth 1, so the positional and key rules above never
        // override their own number.
        if (root.has("episodes")) collect(root.opt("episodes"), null, 0) else seasonObjects?.forEach { season ->
            collect(season.opt("episodes"), season.text("season_number", "season").toIntOrNull(), 1)
        }
        return rows
    }

    fun read(root: JSONObject): VodInfo {
        val info = root.optJSONObject("info") ?: JSONObject()
        val movie = root.optJSONObject("movie_data")
        val episodesBySeason = sortedMapOf<Int, MutableList<VodEpisode>>()
        for ((fallbackSeason, episode) in episodeRows(root)) {
            val id = episode.text("id", "stream_id")
                .ifEmpty { episode.text("episode_id") }
            if (id.isEmpty()) continue
            // The episode's own field beats the structural guess, then 1; season 0 is kept and
            // negative seasons are dropped.
            val season = episode.text("season", "season_number").toIntOrNull() ?: fallbackSeason ?: 1
            if (season < 0) continue
            val number = episode.text("episode_num", "episode_number").toIntOrNull()?.takeIf { it > 0 }
            val meta = episode.optJSONObject("info") ?: JSONObject()
            val title = episode.text("title", "name").ifBlank {
                if (number != null) "Episode $number" else "Episode"
            }
            // category carries the season as text and extension carries the container extension,
            // defaulting to mp4.
            val channel = Channel(
                id = id,
                name = title,
                category = season.toString(),
                icon = meta.text("movie_image", "cover"),
                extension = episode.text("container_extension").ifBlank { "mp4" },
            )
            episodesBySeason.getOrPut(season) { mutableListOf() } +=
                VodEpisode(channel, number, meta.text("plot", "description"), meta.text("duration"))
        }
        // Takes the first standalone 19xx or 20xx year from the first present date field, so
        // "2014-05-01" gives "2014".
        val year = Regex("\\b(?:19|20)\\d{2}\\b")
            .find(info.text("releaseDate", "releasedate", "release_date", "year"))?.value.orEmpty()
        // Non-numeric ratings and those outside (0, 10] are dropped, and 7.5 is shown as "★ 7.5".
        val rating = info.text("rating").toDoubleOrNull()?.takeIf { it > 0.0 && it <= 10.0 }
        return VodInfo(
            poster = info.text("cover_big", "cover", "movie_image"),
            plot = info.text("plot", "description"),
            year = year,
            genre = info.text("genre"),
            rating = rating?.let { "★ $it" }.orEmpty(),
            duration = info.text("duration"),
            cast = info.text("cast", "actors"),
            extension = movie?.text("container_extension").orEmpty(),
            seasons = episodesBySeason.map { (season, episodes) ->
                val unique = episodes.distinctBy { it.item.id }
                // Duplicates keep their first occurrence, and episodes without a number sort last
                // in their input order because sortedBy is stable.
                VodSeason(season, unique.sortedBy { it.number ?: Int.MAX_VALUE })
            },
            trailer = TrailerLink.youtube(info.text("youtube_trailer", "trailer", "trailer_url")).orEmpty(),
        )
    }
}
