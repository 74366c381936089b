/*
 * Turns sports-feed JSON into app models: a sorted list of teams to follow, and a list of events
 * built from fixtures merged with optional live and broadcast rows. read joins those arrays by
 * event id and keeps only fixtures whose league is known. For each fixture it resolves a status
 * and builds the away and home teams, taking each field from the fixture or the live row. Start
 * times come from fixtureStart, which uses time for strict parsing with an offset. No state is
 * kept between calls.
 */
package com.cyterix.easyplayer

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale

import org.json.JSONObject

object SportsFeedReader {
    /**
     * Missing keys and the literal text "null", in any case, both become "", so callers only need
     * to test for blank.
     */
    private fun JSONObject.text(key: String): String =
        optString(key).trim().let { if (it.equals("null", true)) "" else it }

    /**
     * A missing "teams" array throws. Rows without an id or name are dropped. After the "tsdb/"
     * prefix is added, only the first row for each id is kept.
     */
    fun teams(json: JSONObject): List<FollowedSportsTeam> = requireNotNull(json.optJSONArray("teams")).objects()
        .mapNotNull { row ->
            val id = row.text("idTeam")
            val name = row.text("strTeam")
            if (id.isBlank() || name.isBlank()) null else FollowedSportsTeam(
                id = "tsdb/$id",
                name = name,
                leagueId = row.text("idLeague"),
                badge = row.text("strBadge").ifBlank { row.text("strTeamBadge") },
                leagueName = row.text("strLeague")
            )
        }
        .distinctBy { it.id }
        .sortedBy { it.name }

    // Tries each offset-bearing ISO-8601 form in turn; 0 when none matches the whole text.
    fun time(text: String): Long = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mmXXX"
    ).firstNotNullOfOrNull { pattern ->
        SimpleDateFormat(pattern, Locale.US).run {
            isLenient = false
            val position = ParsePosition(0)
            val parsed = parse(text, position)
            // A text with characters after the offset still parses in part, but it is rejected
            // here because the parse stopped before the end.
            parsed?.takeIf { position.index == text.length }?.time
        }
    } ?: 0L

    fun read(json: JSONObject, now: Long = System.currentTimeMillis()): List<SportsEvent> {
        // Only "events" is required; the "live" and "broadcasts" arrays may be absent and then
        // count as empty.
        val fixtures = requireNotNull(json.optJSONArray("events")).objects()
        val live = json.optJSONArray("live")?.objects().orEmpty()
        // associateBy keeps the last live row for each id, while groupBy keeps every broadcast row
        // for an id.
        val liveById = live.associateBy { it.text("idEvent") }
        val broadcasts = json.optJSONArray("broadcasts")?.objects().orEmpty().groupBy { it.text("id") }
        val leagues = SportsLeagues.all.associateBy { it.providerId }
        return fixtures.mapNotNull { row ->
            val id = row.text("idEvent").ifBlank { return@mapNotNull null }
            val league = leagues[row.text("idLeague")] ?: return@mapNotNull null
            val liveRow = liveById[id]
            val start = fixtureStart(row)
            // A non-blank live status overrides the fixture's own status.
            val rawStatus = liveRow?.text("strStatus").orEmpty().ifBlank { row.text("strStatus") }
            val statusText = rawStatus.uppercase(Locale.ROOT)
            val progress = liveRow?.text("strProgress").orEmpty().uppercase(Locale.ROOT)
            // Matches exact codes or substrings, so "MATCH POSTPONED" counts through "POSTPON".
            val postponed = row.text("strPostponed").equals("yes", true) ||
                statusText in setOf("POST", "PST", "CANC", "ABD", "SUSP") ||
                listOf("POSTPON", "CANCEL", "SUSPEND", "ABANDON").any { it in statusText }
            // Branch order matters: a postponed event is never FINAL. "HT" gives LIVE. A blank
            // status gives OTHER once start <= now, and UPCOMING before that. An unparsed start of
            // 0 always counts as started.
            val state = when {
                postponed -> SportsState.OTHER
                statusText in setOf("FT", "AET", "PEN", "FINAL", "FINISHED", "MATCH FINISHED", "AFTER EXTRA TIME", "AFTER PENALTIES", "GAME OVER") ||
                 progress in setOf("FT", "FINAL") -> SportsState.FINAL
                statusText in setOf("LIVE", "IN PLAY", "IN PROGRESS", "1H", "2H", "HT", "ET", "BT", "INT", "OT", "P", "P1", "P2", "P3") ||
                 statusText.matches(Regex("Q[1-4]|IN[1-9][0-9]*|S[1-5]")) -> SportsState.LIVE
                statusText !in setOf("NS", "NOT STARTED", "SCHEDULED", "TBD") &&
                 progress != "NS" && start <= now -> SportsState.OTHER
                else -> SportsState.UPCOMING
            }
            // Away comes before Home, and a side with no name is left out.
            val teams = listOf("Away", "Home").mapNotNull { side ->
                val name = row.text("str${side}Team").ifBlank { liveRow?.text("str${side}Team").orEmpty() }
                if (name.isBlank()) null else {
                    val teamId = row.text("id${side}Team").ifBlank { liveRow?.text("id${side}Team").orEmpty() }
                    SportsTeam(
                        name = name,
                        aliases = if (league.providerId in setOf("4391", "4387", "4424", "4380", "4516")) listOf(name, name.substringAfterLast(' ')).distinct() else listOf(name),
                        score = liveRow?.text("int${side}Score").orEmpty().ifBlank { row.text("int${side}Score") },
                        id = teamId.takeIf { it.isNotBlank() }?.let { "tsdb/$it" }.orEmpty(),
                        badge = row.text("str${side}TeamBadge").ifBlank { liveRow?.text("str${side}TeamBadge").orEmpty() }.takeIf { it.startsWith("https://") || it.startsWith("http://") }.orEmpty()
                    )
                }
            }
            // If there is no event name, the title falls back to "Away vs Home". The event is
            // dropped if the title is still blank.
            val title = row.text("strEvent").ifBlank { teams.joinToString(" vs ") { it.name } }.ifBlank { return@mapNotNull null }
            SportsEvent(
                id = id,
                league = league,
                title = title,
                start = start,
                state = state,
                detail = rawStatus,
                venue = row.text("strVenue"),
                networks = broadcasts[id].orEmpty().map { it.text("network") }.filter { it.isNotBlank() }.distinct(),
                teams = teams
            )
        }
         .distinctBy { it.key }
    }

    // Prefers strTimestamp, then dateEvent + strTime; values without an offset are read as UTC.
    private fun fixtureStart(fixture: JSONObject): Long {
        // Replacing the space separator with 'T' lets the timestamp match the ISO patterns. A
        // failed parse falls through to dateEvent plus strTime, and a missing strTime gives 0.
        val timestamp = fixture.text("strTimestamp").replace(' ', 'T')
        if (timestamp.isNotBlank()) parseFixtureStart(timestamp).takeIf { it > 0 }?.let { return it }
        val time = fixture.text("strTime").takeIf { it.isNotBlank() } ?: return 0L
        return parseFixtureStart("${fixture.text("dateEvent")}T$time")
    }

    /**
     * The retry appends "Z", so text without an offset is read as UTC.
     */
    private fun parseFixtureStart(value: String): Long =
        time(value).takeIf { it > 0 } ?: time("${value}Z")
}
