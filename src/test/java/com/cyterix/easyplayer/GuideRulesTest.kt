/*
 * Checks, against fixed inputs, the rules the guide is built on. These are XmltvReader's parsing
 * of a small XMLTV document, GuideValue's conversion of EPG times and texts, GuideApi's reading of
 * listings, GuideSchedule's row building, GuideTimeline's pixel boxes, GuideViewport's scrolling
 * and GuideFallback's choice between XMLTV and the API. All times are epoch milliseconds built
 * from noon and hour. parse fixes the current time half an hour after noon, so which listings
 * count as old never depends on the clock.
 */
package com.cyterix.easyplayer

import java.io.IOException
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Rules the guide rests on: XMLTV import, EPG values, row schedule, timeline, viewport, fallback. */
@RunWith(RobolectricTestRunner::class)
@Config(application = VerifiedApplication::class, qualifiers = "w960dp-h540dp-land-television")
class GuideRulesTest {
    /**
     * Every expected start and end below is noon plus whole hours.
     */
    private val noon = 1_704_110_400_000L // 2024-01-01 12:00 UTC
    private val hour = 3_600_000L
    /**
     * The document covers two display names, a repeated title, offsets written as +01:00 and as Z,
     * a blank title, a start with no offset, a truncated start and a listing a month older than
     * the rest.
     */
    private val xml = """<?xml version="1.0" encoding="UTF-8"?>
        <tv><channel id="ch1"><display-name>Channel One</display-name><display-name>C1 HD</display-name></channel>
        <programme channel="ch1" start="20240101120000 +0000" stop="20240101130000 +0000"><title>News</title><title>Other</title><desc>Headlines</desc></programme>
        <programme channel="ch1" start="20240101140000 +01:00" stop="202401011400Z"><title> </title></programme>
        <programme channel="ch1" start="20240101140000" stop="20240101150000"><title>Film &amp; more</title></programme>
        <programme channel="ch1" start="2024010112" stop="20240101150000"><title>Bad start</title></programme>
        <programme channel="ch1" start="20231201120000 +0000" stop="20231201130000 +0000"><title>Old</title></programme>
        </tv>"""

    /**
     * Now is fixed at noon plus 1_800_000 ms; when dir and key are given, the reader also keeps a
     * copy on disk under that key.
     */
    private fun parse(text: String, dir: java.io.File? = null, key: String? = null) =
        XmltvReader.parse(text.byteInputStream(), noon + 1_800_000L, dir, key)

    @Test
    fun xmltvTimesOffsetsAliasesAndDiskCopy() {
        // Tracing the listings: 14:00 +01:00 is 13:00 UTC and 1400Z is 14:00, which gives noon+1h
        // to noon+2h. The offset-less start is read as UTC. The truncated start and the month-old
        // programme are dropped.
        val guide = parse(xml)
        val byId = guide.forChannel(Channel("9", "Unknown", "c", epgId = "ch1"))
        // A blank title becomes No title, the first of two titles wins, and &amp; is decoded.
        assertEquals(listOf("News", "No title", "Film & more"), byId.map { it.title })
        assertEquals(listOf(noon, noon + hour, noon + 2 * hour), byId.map { it.start })
        assertEquals(listOf(noon + hour, noon + 2 * hour, noon + 3 * hour), byId.map { it.end })
        assertEquals("Headlines", byId[0].description)
        // Display names are matched case-blind; unknown names and ids give nothing.
        assertEquals(byId, guide.forChannel(Channel("9", "c1 hd", "c")))
        assertTrue(guide.forChannel(Channel("9", "Second", "c", epgId = "zz")).isEmpty())
        // Without a directory the guide is kept in memory only.
        assertNull(guide.backingFile)
        // On disk the same listings come back, also through the saved index.
        val dir = Files.createTempDirectory("guide").toFile()
        val disk = parse(xml, dir, "acct")
        assertNotNull(disk.backingFile)
        assertEquals(byId, disk.forChannel(Channel("9", "Channel One", "c")))
        // openSaved finds the saved copy by its key; any other key gives null.
        assertEquals(byId, XmltvReader.openSaved(dir, "acct")!!.forChannel(Channel("9", "x", "c", epgId = "ch1")))
        assertNull(XmltvReader.openSaved(dir, "other"))
    }

    @Test
    fun xmltvRefusesEntitiesForeignRootsAndTruncation() {
        // Returns the thrown error, and !! fails the test if parsing succeeded.
        fun failure(text: String) = runCatching { parse(text) }.exceptionOrNull()!!
        // A DOCTYPE that declares an entity is refused with its own message.
        val entity = failure("""<?xml version="1.0"?><!DOCTYPE tv [<!ENTITY boom "x">]><tv>&boom;</tv>""")
        assertEquals("Unsupported XMLTV entity declaration", entity.message)
        val foreign = failure("<rss><channel/></rss>")
        // guideFailureReason turns both a foreign root and a truncated document into the same
        // user-facing reason.
        assertTrue(foreign is IOException && foreign.message == "Provider did not return an XMLTV guide")
        assertEquals("Provider returned an invalid XMLTV guide", foreign.guideFailureReason())
        assertEquals("Provider returned an invalid XMLTV guide", failure("<tv><channel id=\"a\">").guideFailureReason())
    }

    @Test
    fun epgValuesAndShortEpg() {
        // Epoch values in seconds or in milliseconds both come out as milliseconds; non-numeric
        // text gives 0.
        assertEquals(1_700_000_000_000L, GuideValue.epoch("1700000000"))
        assertEquals(1_700_000_000_000L, GuideValue.epoch("1700000000000"))
        assertEquals(0L, GuideValue.epoch("soon"))
        // Text without an offset is read in the given zone: London matches UTC in the first case,
        // but in the summer case local noon is 11:00 UTC.
        assertEquals(noon, GuideValue.timestamp("2024-01-01 12:00:00", "Europe/London"))
        assertEquals(1_719_831_600_000L, GuideValue.timestamp("2024-07-01 12:00:00", "Europe/London"))
        // An explicit +01:00 offset is applied directly, giving one hour before noon UTC.
        assertEquals(noon - hour, GuideValue.timestamp("2024-01-01T12:00:00+01:00"))
        assertEquals(noon, GuideValue.timestamp("20240101120000 Z"))
        assertEquals(0L, GuideValue.timestamp("2024-01-01 noon"))
        // Only the first value is decoded; Hello and abcd come back unchanged.
        assertEquals("News", GuideValue.text("TmV3cw=="))
        assertEquals("Hello", GuideValue.text("Hello"))
        assertEquals("abcd", GuideValue.text("abcd"))
        val a = Programme("A", "", noon, noon + hour)
        // clean keeps a single A and drops the entry starting at 0, the zero-length entry and the
        // repeated A.
        assertEquals(listOf(a), GuideValue.clean(listOf(a, Programme("Bad", "", 0, 5), Programme("Inv", "", noon, noon), a)))
        val listings = org.json.JSONObject("""{"epg_listings":[
            {"title":"TmV3cw==","description":"","start_timestamp":"1704110400","stop_timestamp":"1704114000"},
            {"title":"Late","description":"x","start":"2024-01-01 13:00:00","end":"2024-01-01 14:00:00"},
            {"title":"Broken","start_timestamp":"0","stop_timestamp":"0"}]}""")
        // Rows with *_timestamp fields use epoch seconds, rows with start/end text are read in the
        // given zone, and the row with zero stamps is dropped.
        assertEquals(listOf(Programme("News", "", noon, noon + hour), Programme("Late", "x", noon + hour, noon + 2 * hour)), GuideApi.read(listings, "UTC"))
        // With no epg_listings key the result is an empty list, not an error.
        assertTrue(GuideApi.read(org.json.JSONObject("{}"), "UTC").isEmpty())
    }

    @Test
    fun scheduleRowsAndTimelineBoxes() {
        val a = Programme("A", "", 0, 200); val b = Programme("B", "", 100, 300)
        // rows orders by start, keeps only A of the two that start at 0, cuts A off at B's start
        // (200 → 100) and drops the zero-length X.
        assertEquals(listOf(a.copy(end = 100), b), GuideSchedule.rows(listOf(b, a, Programme("A2", "", 0, 50), Programme("X", "", 300, 300))))
        // 1200 px over one hour is one pixel per 3 seconds: a start at 30 min gives x 600, and the
        // end is clipped at the window end, giving width 600.
        assertEquals(LayoutBox(600, 0, 600, 39), GuideTimeline.box(1_800_000, 5_400_000, 0, 3_600_000, 1200))
        // A start before the window clips to 0, and 900_000 ms (a quarter hour) is 300 px.
        assertEquals(LayoutBox(0, 0, 300, 39), GuideTimeline.box(-100, 900_000, 0, 3_600_000, 1200))
        // A programme that starts at the window end gives null, as does one whose end comes before
        // its start; an empty window throws instead.
        assertNull(GuideTimeline.box(3_600_000, 4_000_000, 0, 3_600_000, 1200))
        assertNull(GuideTimeline.box(500, 400, 0, 3_600_000, 1200))
        assertTrue(runCatching { GuideTimeline.box(0, 1, 0, 0, 1200) }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun viewportKeepsSelectionInView() {
        val v = GuideViewport()
        // Ten rows bound to a height of 200; the largest scroll offset comes out as 226.
        v.bind(10, 200)
        assertEquals(226, v.maximumOffset)
        // Selecting the last row scrolls to the maximum offset, with rows 5 to 9 visible.
        v.select(9)
        assertEquals(Triple(226, 5, 9), Triple(v.offset, v.first, v.last))
        // A negative index clamps to row 0 and scrolls back to the top.
        v.select(-4)
        assertEquals(Triple(0, 0, 0), Triple(v.selected, v.offset, v.first))
        // restore clamps both values: row 30 becomes 9 and offset 1000 becomes 226.
        v.restore(30, 1000)
        assertEquals(9 to 226, v.selected to v.offset)
        // scroll is relative: 226 − 50 = 176.
        v.scroll(-50)
        assertEquals(176, v.offset)
        // With no rows the selection is 0, and first greater than last marks an empty visible
        // range.
        v.bind(0, 200)
        assertEquals(Triple(0, 0, -1), Triple(v.selected, v.first, v.last))
    }

    @Test
    fun fallbackPrefersXmltvThenApi() {
        val p = Programme("X", "", 1, 2); val q = Programme("Q", "", 3, 4)
        val apiDown = IOException("api down")
        // A non-empty XMLTV result is returned even when the API would throw.
        assertEquals(listOf(p), GuideFallback.load(Result.success(listOf(p))) { throw apiDown })
        // An empty XMLTV result falls back to the API's listings.
        assertEquals(listOf(q), GuideFallback.load(Result.success(emptyList())) { listOf(q) })
        // An empty XMLTV result plus a failing API gives an empty list rather than an error.
        assertEquals(emptyList<Programme>(), GuideFallback.load(Result.success(emptyList())) { throw apiDown })
        assertEquals(emptyList<Programme>(), GuideFallback.load(Result.failure(IOException("xml"))) { emptyList() })
        val both = runCatching { GuideFallback.load(Result.failure(IOException("xml"))) { throw apiDown } }.exceptionOrNull()
        // load throws only when both sources fail, with an IllegalStateException whose cause is
        // the API's error.
        assertTrue(both is IllegalStateException && both.cause === apiDown)
    }
}
