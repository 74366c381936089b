/*
 * Decides whether a channel offers catch-up and which programmes fall inside its archive window.
 * It turns a programme and a playback position into a CatchupRequest and timeshift URLs. url and
 * urls share request, and urls puts the path-style URL before two query-style endpoints.
 */
package com.cyterix.easyplayer

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal object CatchupPolicy {
    fun days(c: Channel) = if (c.archive) c.archiveDays.coerceIn(0, 31) else 0
    /**
     * With 7 days, a programme must have ended by now and started no earlier than now minus
     * 604,800,000 ms.
     */
    fun available(c: Channel, p: Programme, now: Long) =
        days(c) > 0 && p.start > 0 && p.end > p.start && p.end <= now &&
            p.start >= now - days(c) * 86_400_000L
    fun request(p: Programme, position: Long): CatchupRequest {
        require(p.start > 0 && p.end > p.start)
        // The position is capped one second before the end, then floored to a minute. A start at
        // 10:00:30 with position 0 gives 10:00:00, so the offset clamps to 0.
        val absolute = (p.start + position.coerceIn(0, (p.end - p.start - 1_000).coerceAtLeast(0)))
            .let { it / 60_000L * 60_000L }
        // Minutes round up: from 10:00 to an 11:00 end gives 60, kept within 1..44,640.
        return CatchupRequest(absolute, ((p.end - absolute + 59_999) / 60_000L).coerceIn(1, 44_640).toInt(), (absolute - p.start).coerceAtLeast(0))
    }
    fun url(a: Account, c: Channel, p: Programme, position: Long = 0, serverTime: Boolean = false): String {
        val r = request(p, position)
        val date = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply {
            timeZone = TimeZone.getTimeZone(if (serverTime) a.zone else "UTC")
        }.format(Date(r.start))
        return "${XtreamEndpoint.base(a.provider.url)}/timeshift/" +
            "${XtreamEndpoint.encode(a.username)}/${XtreamEndpoint.encode(a.password)}/${r.minutes}/$date/${XtreamEndpoint.encode(c.id)}.ts"
    }
    fun urls(a: Account, c: Channel, p: Programme, position: Long = 0, serverTime: Boolean = false): List<String> {
        val r = request(p, position)
        val date = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply {
            timeZone = TimeZone.getTimeZone(if (serverTime) a.zone else "UTC")
        }.format(Date(r.start))
        val q = mapOf("stream" to c.id, "start" to date, "duration" to r.minutes.toString())
        return listOf(
            url(a, c, p, position, serverTime),
            XtreamEndpoint.url(a, "streaming/timeshift.php", q),
            XtreamEndpoint.url(a, "timeshift.php", q)
        )
    }
}
