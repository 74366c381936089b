/*
 * Talks to an Xtream-style provider API: it signs in, fetches categories, catalogs, VOD and series
 * info and programme guides, and builds playback URLs. Every account call goes through
 * accountRequest, which runs one request at a time under a single fair lock, spaces requests at
 * least 500 ms apart, waits 30 s after a 401, 403 or 429, and remembers refused credentials so
 * later calls fail fast until a sign-in succeeds. Guides come from a per-account XMLTV cache in
 * memory and optionally on disk, with the short-EPG API as a per-channel fallback.
 */
package com.cyterix.easyplayer

import android.os.SystemClock
import android.util.JsonReader
import android.util.JsonToken
import java.io.File
import java.io.InputStreamReader
import java.security.MessageDigest
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Xtream {
    /**
     * The transport gets a lambda that reads this field, not the field's current value, so a later
     * assignment is seen wherever that lambda is called.
     */
    @Volatile var userAgent = "NNEasyPlayer/0.35 (Android)"
    private val transport = ProviderTransport { userAgent }
    @Volatile var liveCatalogDirectory: File? = null
    @Volatile var guideDirectory: File? = null
    /**
     * 21,600,000 ms is six hours: how long a loaded XMLTV guide counts as fresh.
     */
    @Volatile var guideCacheMillis = 21_600_000L
    /**
     * Identifies credentials on a normalised server base, so the same login under a different URL
     * spelling maps to one entry in rejected.
     */
    private data class RequestKey(val server: String, val username: String, val password: String)
    /**
     * Fair, so waiting threads acquire in arrival order; it serialises requests across all
     * accounts, not per account.
     */
    private val requestLock = ReentrantLock(true)
    private val rejected = mutableSetOf<RequestKey>()
    /**
     * elapsedRealtime time before which the next request must not start; read and written only
     * while requestLock is held.
     */
    private var nextRequestAt = 0L

    /**
     * Synchronized so two callers do not fetch or write the same catalog file at once. A null from
     * the disk read falls through to the network, and a failed write is swallowed so the fetched
     * catalog is still returned.
     */
    @Synchronized
    fun livePlaylist(a: Account, refresh: Boolean = false): Pair<List<Category>, List<Channel>> {
        val file = liveCatalogDirectory?.let {
            File(it, "live-${accountKey(a).replace(":", "-")}.bin")
        }
        if (!refresh) file?.let(LiveCatalogDisk::read)?.let { return it }
        return (categories(a, "live") to catalog(a, "live")).also {
            file?.let { saved -> runCatching { LiveCatalogDisk.write(saved, it) } }
        }
    }

    /**
     * Runs request under the shared lock after enforcing the spacing, then sets the next allowed
     * time whether the request succeeded or threw.
     */
    private fun <T> accountRequest(a: Account, signIn: Boolean = false, request: () -> T): T {
        val key = RequestKey(XtreamEndpoint.base(a.provider.url), a.username, a.password)
        requestLock.lockInterruptibly()
        try {
            // Known-refused credentials fail without touching the network; only a sign-in may
            // retry them.
            if (!signIn && key in rejected) throw LoginRejected(LoginFailure.INVALID)
            // Short waits are slept while holding the lock; anything over 500 ms, which only
            // follows a 30 s back-off, fails at once. Example: a request ends at t=1000, so
            // nextRequestAt is 1500 and a call at 1200 sleeps 300 ms; after a 429 at 1000 a call
            // at 1200 throws.
            val wait = nextRequestAt - SystemClock.elapsedRealtime()
            if (wait > 500) error("Provider requests paused briefly. Try again in 30 seconds.")
            if (wait > 0) Thread.sleep(wait)
            // Requests are spaced out; refused or throttled ones back off longer.
            var delayMillis = 500L
            return try {
                // A successful sign-in clears the refusal mark, so other calls for these
                // credentials work again.
                request().also { if (signIn) rejected.remove(key) }
            } catch (error: Exception) {
                // Only a 401 or an explicit refusal marks the credentials; 403 and 429 merely
                // lengthen the pause.
                if (error is LoginRejected || (error as? ProviderHttpError)?.status == 401) {
                    rejected += key
                }
                if ((error as? ProviderHttpError)?.status in setOf(401, 403, 429)) {
                    delayMillis = 30_000L
                }
                throw error
            } finally {
                // Set in finally, so the gap counts from the end of this request, even a failed
                // one.
                nextRequestAt = SystemClock.elapsedRealtime() + delayMillis
            }
        } finally {
            requestLock.unlock()
        }
    }

    /**
     * Only an explicit "0" or "false" in auth rejects; a missing user_info or any other value is
     * accepted.
     */
    private fun checkAccountResponse(json: JSONObject) {
        val user = json.optJSONObject("user_info") ?: return
        if (user.optString("auth").trim().lowercase(Locale.ROOT) in setOf("0", "false")) {
            throw LoginRejected(LoginFailure.INVALID)
        }
    }
    fun get(url: String, maxBytes: Int = 20_000_000) =
        transport.read(url, maxBytes.toLong()) { it.readBytes() }
    fun json(url: String) = parseObject(get(url).toString(Charsets.UTF_8))

    /**
     * Leading whitespace and a byte order mark are removed before parsing; any parse error
     * surfaces as one generic message.
     */
    private fun parseObject(raw: String) = try {
        JSONObject(raw.trim().removePrefix("\uFEFF"))
    } catch (e: JSONException) {
        throw IllegalStateException("Provider returned an invalid API response")
    }
    fun enc(s: String) = XtreamEndpoint.encode(s)

    /**
     * extra is appended verbatim to the query, so callers pass it already encoded and starting
     * with "&". Only object replies are checked for a refused login; arrays are returned as text.
     */
    private fun call(a: Account, action: String, extra: String = ""): String = accountRequest(a) {
        val raw = get(
            XtreamEndpoint.url(a, "player_api.php", mapOf("action" to action)) + extra
        ).toString(Charsets.UTF_8).trim().removePrefix("\uFEFF")
        if (raw.startsWith("{")) checkAccountResponse(parseObject(raw))
        raw
    }

    fun login(p: Provider, user: String, password: String): Account {
        // Placeholder account with a normalised URL and trimmed user name; expiry 0 and UTC are
        // replaced from the reply.
        val temp = Account(p.copy(url = XtreamEndpoint.base(p.url)), user.trim(), password, 0L, "UTC")
        return accountRequest(temp, signIn = true) {
            val raw = try {
                get(XtreamEndpoint.url(temp, "player_api.php"), 1_000_000)
                    .toString(Charsets.UTF_8)
            } catch (error: ProviderHttpError) {
                // A 401 during sign-in is reported as invalid credentials, which accountRequest
                // then records as refused.
                if (error.status == 401) throw LoginRejected(LoginFailure.INVALID) else throw error
            }
            val json = parseObject(raw)
            val user = json.optJSONObject("user_info")
                ?: throw IllegalStateException("Provider response is missing account information")
            // The epoch from GuideValue is divided by 1000 to give seconds, the unit nowEpoch is
            // compared in.
            val expiryEpoch = GuideValue.epoch(user.optString("exp_date")) / 1000
            val authentic = user.optString("auth").trim()
                .lowercase(Locale.ROOT) in setOf("1", "true")
            // A blank status is treated as Active before LoginPolicy decides.
            val providerStatus = user.optString("status").trim()
                .ifBlank { "Active" }
            LoginPolicy.failure(
                authenticated = authentic,
                status = providerStatus,
                expires = expiryEpoch,
                now = System.currentTimeMillis() / 1000
            )?.let { throw LoginRejected(it) }
            // Kept only if it is a time zone ID the runtime knows; otherwise UTC.
            val serverZone = json.optJSONObject("server_info")
                ?.optString("timezone").orEmpty()
            // A negative or non-numeric max_connections becomes null.
            val liveConnections = user.optString("max_connections").trim()
                .toIntOrNull()?.takeIf { it >= 0 }
            temp.copy(
                expires = expiryEpoch,
                zone = serverZone.takeIf { it in TimeZone.getAvailableIDs() } ?: "UTC",
                maxConnections = liveConnections
            )
        }
    }
    /**
     * Any kind other than "live" or "vod" is treated as series.
     */
    fun categories(a: Account, kind: String) =
        JSONArray(call(a, if (kind == "live") "get_live_categories" else if (kind == "vod") "get_vod_categories" else "get_series_categories")).objects().map {
            Category(it.optString("category_id"), it.optString("category_name"))
        }
    fun catalog(a: Account, kind: String, category: String = ""): List<Channel> {
        val action = if (kind == "live") "get_live_streams" else if (kind == "vod") "get_vod_streams" else "get_series"
        val parameters = buildMap {
            put("action", action)
            // The category filter is sent only when non-empty, so an empty category fetches the
            // whole catalog.
            if (category.isNotEmpty()) put("category_id", category)
        }
        val url = XtreamEndpoint.url(a, "player_api.php", parameters)
        return accountRequest(a) {
            // Streamed through JsonReader with a 512,000,000-byte cap instead of being read into
            // one string, and only catalogFields are kept per row, so large catalogs stay small in
            // memory.
            transport.read(url, 512_000_000) { stream ->
                JsonReader(InputStreamReader(stream, Charsets.UTF_8)).let { reader ->
                    // An object instead of the array is an error reply; a refused login is reported as such.
                    if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                        reader.beginObject()
                        while (reader.hasNext()) {
                            if (reader.nextName() == "user_info" && reader.peek() == JsonToken.BEGIN_OBJECT) {
                                reader.beginObject()
                                while (reader.hasNext()) {
                                    if (reader.nextName() == "auth") {
                                        val value = when (reader.peek()) {
                                            JsonToken.BOOLEAN -> reader.nextBoolean().toString()
                                            JsonToken.STRING, JsonToken.NUMBER -> reader.nextString()
                                            else -> { reader.skipValue(); "" }
                                        }
                                        if (value.trim().lowercase(Locale.ROOT) in setOf("0", "false")) {
                                            throw LoginRejected(LoginFailure.INVALID)
                                        }
                                    } else reader.skipValue()
                                }
                                reader.endObject()
                            } else reader.skipValue()
                        }
                        // An object reply whose auth did not refuse the login is still an error.
                        throw JSONException("Expected a catalog array")
                    }
                    if (reader.peek() != JsonToken.BEGIN_ARRAY) throw JSONException("Expected a catalog array")
                    buildList {
                        reader.beginArray()
                        while (reader.hasNext()) {
                            // Non-object array elements are skipped rather than failing the
                            // catalog.
                            if (reader.peek() != JsonToken.BEGIN_OBJECT) { reader.skipValue(); continue }
                            val row = JSONObject()
                            reader.beginObject()
                            while (reader.hasNext()) {
                                val field = reader.nextName()
                                if (field !in catalogFields) {
                                    reader.skipValue()
                                    continue
                                }
                                when (reader.peek()) {
                                    JsonToken.BOOLEAN -> row.put(field, reader.nextBoolean())
                                    // Numbers are stored as their text, so IDs keep their exact
                                    // digits.
                                    JsonToken.STRING, JsonToken.NUMBER -> row.put(field, reader.nextString())
                                    else -> reader.skipValue()
                                }
                            }
                            reader.endObject()
                            add(catalogChannel(row, kind))
                        }
                        reader.endArray()
                        // Data after the closing bracket makes the whole catalog fail.
                        if (reader.peek() != JsonToken.END_DOCUMENT) {
                            throw JSONException("Unexpected data after catalog")
                        }
                    }
                }
            }
        }
    }

    private val catalogFields = setOf(
        "series_id", "stream_id", "name", "category_id", "cover", "stream_icon",
        "container_extension", "epg_channel_id", "tv_archive", "tv_archive_duration",
        "last_modified", "added"
    )

    /**
     * Series rows use series_id, cover and last_modified; live and vod rows use stream_id,
     * stream_icon and added.
     */
    private fun catalogChannel(row: JSONObject, kind: String): Channel {
        val id = row.optString(if (kind == "series") "series_id" else "stream_id")
        val name = row.optString("name")
        val category = row.optString("category_id")
        val artwork = row.optString(if (kind == "series") "cover" else "stream_icon")
        // "mp4" is used only when the row has no container_extension.
        val extension = row.optString("container_extension", "mp4")
        val series = kind == "series"
        // A literal "null" string counts as no guide ID.
        val guideId = row.optString("epg_channel_id")
            .takeIf { it != "null" }.orEmpty()
        val archive = row.optString("tv_archive").trim()
            .lowercase(Locale.ROOT) in setOf("1", "true")
        // optInt also parses numeric strings; the day count is clamped to 0..31.
        val archiveDays = row.optInt("tv_archive_duration", 0).coerceIn(0, 31)
        val added = GuideValue.epoch(
            row.optString(if (kind == "series") "last_modified" else "added")
        )
        return Channel(
            id, name, category, artwork, extension, series, guideId, archive, archiveDays, added
        )
    }
    /**
     * The ID parameter is series_id for series and vod_id otherwise, with the ID encoded.
     */
    fun vodInfo(a: Account, item: Channel, kind: String) =
        VodInfoReader.read(parseObject(call(a, if (kind == "series") "get_series_info" else "get_vod_info", "&" + (if (kind == "series") "series_id" else "vod_id") + "=" + enc(item.id))))
    /**
     * One XMLTV load per account: at is when it was created or finished, failed marks an attempt
     * that failed even if future was completed with the previous guide, stale is the old guide
     * served while loading, and failure holds the error.
     */
    private class XmlEntry(
        val future: CompletableFuture<XmltvGuide>,
        @Volatile var at: Long,
        @Volatile var failed: Boolean = false,
        @Volatile var stale: XmltvGuide? = null,
        @Volatile var failure: Throwable? = null
    )
    private val xmlCache = ConcurrentHashMap<String, XmlEntry>()
    private data class ShortGuideEntry(val at: Long, val result: Result<List<Programme>>)
    /**
     * Access-ordered, so once it holds more than 256 entries the least recently used one is
     * dropped; guarded by synchronizing on the map.
     */
    private val shortGuides = object : LinkedHashMap<String, ShortGuideEntry>(32, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ShortGuideEntry>) =
            size > 256
    }
    /**
     * The password is hashed, so keys and the file names built from them tell credentials apart
     * without containing the password itself.
     */
    private fun accountKey(a: Account): String {
        val secret = MessageDigest.getInstance("SHA-256").digest(a.password.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return "${accountIdentity(a)}:$secret"
    }

    /**
     * Clears memory only; saved guide and catalog files stay on disk.
     */
    fun clearGuideCache() {
        xmlCache.clear()
        synchronized(shortGuides) { shortGuides.clear() }
    }

    private fun channelApiGuide(a: Account, c: Channel): List<Programme> {
        val key = "${accountKey(a)}:${c.id}"
        val now = System.currentTimeMillis()
        synchronized(shortGuides) {
            // A success is reused for five minutes and a failure for 30 s; a cached failure is
            // rethrown.
            shortGuides[key]?.takeIf { now - it.at < if (it.result.isSuccess) 300_000L else 30_000L }?.let {
                return it.result.getOrThrow()
            }
        }
        // The lock is not held during the fetch, so concurrent callers may both fetch and the last
        // one stored wins.
        val result = runCatching {
            GuideApi.read(
                parseObject(call(a, "get_short_epg", "&stream_id=${enc(c.id)}&limit=120")),
                a.zone
            )
        }
        synchronized(shortGuides) { shortGuides[key] = ShortGuideEntry(now, result) }
        return result.getOrThrow()
    }

    /**
     * Returns the account's XMLTV guide, starting at most one load at a time. force skips the
     * freshness checks and waits for the result instead of returning a stale guide.
     */
    private fun xmlGuide(a: Account, force: Boolean = false): XmltvGuide {
        val key = accountKey(a)
        val now = System.currentTimeMillis()
        val directory = guideDirectory
        val fileKey = key.replace(":", "-")
        // On first use a saved guide is reused, with the file's modification time as its age.
        if (!xmlCache.containsKey(key) && directory != null) {
            XmltvReader.openSaved(directory, fileKey)?.let {
                val backing = it.backingFile
                xmlCache.putIfAbsent(key, XmlEntry(CompletableFuture.completedFuture(it), backing?.lastModified() ?: now))
            }
        }
        if (!force) {
            xmlCache[key]?.let { cached ->
                cached.stale?.let { return it }
                // Fresh hit: finished, not failed and younger than guideCacheMillis.
                if (now - cached.at < guideCacheMillis && !cached.failed && cached.future.isDone && !cached.future.isCompletedExceptionally) {
                    cached.future.getNow(null)?.let { return it }
                }
            }
        }
        var old: XmlEntry? = null
        val entry = XmlEntry(CompletableFuture(), now)
        // Keep an entry that is still loading or recent enough; otherwise install a new one
        // that serves the previous guide as stale while it loads.
        val cached = xmlCache.compute(key) { _, current ->
            val fresh = current != null && (!current.future.isDone ||
                !force && now - current.at < if (current.failed) 300_000L else guideCacheMillis)
            if (fresh) current else entry.also {
                old = current
                entry.stale = current?.future?.takeIf {
                    it.isDone && !it.isCompletedExceptionally
                }?.getNow(null)
            }
        }!!
        // Only the thread whose entry was installed performs the download; the others use stale or
        // wait on the future.
        if (cached === entry) {
            // Guides of other accounts are evicted, so at most one account's guide stays in
            // memory.
            xmlCache.keys.filterNot { it == key }
                .forEach(xmlCache::remove)
            val previous = old
            try {
                val obsolete = previous?.future?.takeIf {
                    it.isDone && !it.isCompletedExceptionally
                }?.getNow(null)?.backingFile
                // Old guide files for this account are removed once over ten minutes old, except
                // the one backing the previous guide, which may still be in use.
                directory?.listFiles()?.filter {
                    it.name.startsWith("guide-$fileKey-") && it.extension == "epg" &&
                        it != obsolete && System.currentTimeMillis() - it.lastModified() > 600_000L
                }?.forEach(File::delete)
                val parsed = accountRequest(a) {
                    transport.read(XtreamEndpoint.url(a, "xmltv.php"), 256_000_000) {
                        XmltvReader.parse(it, directory = directory, cacheKey = fileKey)
                    }
                }
                // An empty download is treated as a failure when an older guide exists, so the old
                // listings are kept.
                if (parsed.channelCount == 0 && entry.stale != null) {
                    error("XMLTV refresh returned no listings")
                }
                entry.at = System.currentTimeMillis()
                entry.future.complete(parsed)
            } catch (e: Exception) {
                entry.failed = true
                entry.failure = e
                // After a failure, waiting readers get the previous guide if there was one; the
                // failed flag still records the failure.
                previous?.future?.takeIf {
                    it.isDone && !it.isCompletedExceptionally
                }?.getNow(null)?.let(entry.future::complete)
                    ?: entry.future.completeExceptionally(e)
            } finally {
                entry.stale = null
            }
        }
        // Non-forced callers return the stale guide at once; otherwise they block up to 100 s and
        // the execution wrapper's cause is rethrown.
        if (!force) cached.stale?.let { return it }
        return try {
            cached.future.get(100, TimeUnit.SECONDS)
        } catch (e: Exception) {
            throw IllegalStateException("XMLTV guide unavailable", e.cause ?: e)
        }
    }

    /**
     * A failed forced refresh can still complete with the old guide, so the failed flag is checked
     * to report the error.
     */
    fun refreshXmltv(a: Account): Int {
        val guide = xmlGuide(a, force = true)
        if (xmlCache[accountKey(a)]?.failed == true) {
            throw IllegalStateException("XMLTV guide unavailable", xmlCache[accountKey(a)]?.failure)
        }
        return guide.channelCount
    }
    /**
     * Never starts a load; returns null unless a guide has finished loading successfully.
     */
    fun cachedXmltv(a: Account): XmltvGuide? {
        val entry = xmlCache[accountKey(a)] ?: return null
        return entry.future.takeIf {
            it.isDone && !it.isCompletedExceptionally
        }?.getNow(null)
    }

    fun currentProgrammes(
        a: Account,
        channels: List<Channel>,
        cancelled: () -> Boolean
    ): List<Pair<Channel, Programme>> {
        val guide = xmlGuide(a)
        val now = System.currentTimeMillis()
        return buildList {
            for (channel in channels) {
                // Cancellation is checked before each channel, so a cancelled call returns the
                // pairs found so far.
                if (cancelled()) break
                guide.forChannel(channel)
                    .firstOrNull { now in it.start until it.end }
                    ?.let { add(channel to it) }
            }
        }
    }
    fun guide(a: Account, c: Channel, limit: Int = 12): List<Programme> {
        val now = System.currentTimeMillis()
        val xmlResult = runCatching {
            xmlGuide(a).forChannel(c).filter { it.end > now }
        }
        return GuideFallback.load(xmlResult) {
            channelApiGuide(a, c).filter { it.end > now }
        }.take(limit.coerceIn(1, 120))
    }

    fun guideWindow(
        a: Account,
        channels: List<Channel>,
        from: Long,
        to: Long
    ): Map<String, List<Programme>> {
        // The XMLTV guide is loaded once for all channels; a failure is passed to
        // GuideFallback.load for every channel along with the short-EPG request.
        val xmlResult = runCatching { xmlGuide(a) }
        var succeeded = 0
        var lastFailure: Throwable? = null
        return LinkedHashMap<String, List<Programme>>().also { result ->
            channels.forEach { channel ->
                val programmes = runCatching {
                    GuideFallback.load(xmlResult.map { xml ->
                        xml.forChannel(channel)
                            .filter { it.start < to && it.end > from }
                    }) {
                        channelApiGuide(a, channel).filter { it.start < to && it.end > from }
                    }
                }
                if (programmes.isSuccess) succeeded++
                lastFailure = programmes.exceptionOrNull() ?: lastFailure
                // A failed channel gets an empty list. The call throws only if every channel
                // failed: for three channels with two failures it returns the map with one empty
                // entry.
                result[channel.id] = programmes.getOrNull().orEmpty()
            }
            if (channels.isNotEmpty() && succeeded == 0) {
                throw IllegalStateException("Provider guide unavailable", lastFailure)
            }
        }
    }
    fun archiveGuide(a: Account, c: Channel): List<Programme> {
        // Channels without catch-up days get nothing, with no request made.
        if (CatchupPolicy.days(c) == 0) return emptyList()
        val apiResult = runCatching {
            val rows = parseObject(call(a, "get_simple_data_table", "&stream_id=${enc(c.id)}"))
                .optJSONArray("epg_listings") ?: JSONArray()
            GuideValue.clean(rows.objects().map {
                Programme(
                    title = GuideValue.text(it.optString("title")),
                    description = GuideValue.text(it.optString("description")),
                    start = archiveTime(a, it, listOf("start_timestamp"), "start"),
                    end = archiveTime(a, it, listOf("stop_timestamp", "end_timestamp"), "end")
                )
            })
        }
        val apiCatchup = apiResult.getOrNull().orEmpty()
            .filter { CatchupPolicy.available(c, it, System.currentTimeMillis()) }
        // API listings that are still available win; only otherwise is the XMLTV guide merged with
        // them.
        if (apiCatchup.isNotEmpty()) return apiCatchup
        val xmlResult = runCatching { xmlGuide(a).forChannel(c) }
        val catchup = GuideValue.clean(
            apiResult.getOrNull().orEmpty() + xmlResult.getOrNull().orEmpty()
        )
            .filter { CatchupPolicy.available(c, it, System.currentTimeMillis()) }
        // An empty result is an error only when both sources failed, not when they simply had
        // nothing.
        if (catchup.isEmpty() && apiResult.isFailure && xmlResult.isFailure) {
            throw IllegalStateException("Catch-up guide unavailable")
        }
        return catchup
    }

    /**
     * Uses the first listed numeric timestamp that is positive, otherwise parses the formatted
     * time in the account's zone. Example: with stop_timestamp missing and end_timestamp 0, the
     * "end" text is parsed.
     */
    private fun archiveTime(
        a: Account,
        row: JSONObject,
        preferredKeys: List<String>,
        formattedKey: String
    ): Long {
        preferredKeys.firstNotNullOfOrNull { key ->
            GuideValue.epoch(row.optString(key)).takeIf { it > 0 }
        }?.let { return it }
        return GuideValue.timestamp(row.optString(formattedKey), a.zone)
    }

    /**
     * Builds base/type/user/password/id.extension; live uses m3u8 or ts, other types use the
     * channel's encoded extension, defaulting to mp4.
     */
    fun stream(a: Account, c: Channel, type: String, hls: Boolean = false): String {
        val base = XtreamEndpoint.base(a.provider.url)
        val user = enc(a.username); val password = enc(a.password); val id = enc(c.id)
        val ext = if (type == "live") (if (hls) "m3u8" else "ts") else enc(c.extension.ifBlank { "mp4" })
        return "$base/$type/$user/$password/$id.$ext"
    }
}

/**
 * Converts a JSONArray to its object elements, skipping entries that are not objects.
 */
internal fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).mapNotNull { index -> optJSONObject(index) }
