package com.cyterix.easyplayer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.io.IOException

/** The rules settings and the error log rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = VerifiedApplication::class, qualifiers = "w960dp-h540dp-land-television")
class SettingsRulesTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun storeKeepsTheNewestFiftyRecordsOneCrashAndTheLastSessionsActivity() {
        val dir = File(folder.root, "diagnostics")
        val store = DiagnosticLogStore(dir)
        repeat(52) { store.append("record $it") }
        store.fatal("crash")
        store.navigation("walked to the guide")
        store.issue("half an issue recording")
        val (fatal, records) = store.entries()
        assertEquals("crash", fatal)
        assertEquals((51 downTo 2).map { "record $it" }, records)
        // The next process: this session's activity becomes the previous one, the unfinished
        // recording becomes a record.
        val next = DiagnosticLogStore(dir).apply { beginSession() }
        assertEquals("walked to the guide", next.previousNavigation())
        assertEquals("half an issue recording", next.entries().second.first())
        next.beginSession()
        assertEquals("", next.previousNavigation())
        next.clear()
        assertEquals("" to emptyList<String>(), next.entries())
        // A record that cannot be written reaches the caller (Save report shows the failure).
        val blocked = File(folder.root, "file").apply { writeText("x") }
        assertTrue(runCatching { DiagnosticLogStore(blocked).append("lost") }.exceptionOrNull() is IOException)
    }

    @Test
    fun entriesAreReadFromTheirHeaderWithAnIdTheTextKeeps() {
        val text = "2025-01-18 15:00:00 +0000 · ERROR · Playback error code 2001\nApp 1.0 (1)\nstack"
        val entry = DiagnosticEntries.parse(text)
        assertEquals(DiagnosticEntry(entry.id, DiagnosticKind.ERROR, "Playback error code 2001", "2025-01-18 15:00:00 +0000", text), entry)
        assertTrue(entry.id.startsWith("rec:"))
        assertEquals(entry.id, DiagnosticEntries.parse(text, DiagnosticKind.CRASH).id)
        assertEquals(DiagnosticKind.CRASH, DiagnosticEntries.parse(text, DiagnosticKind.CRASH).kind)
        assertNotEquals(entry.id, DiagnosticEntries.parse("$text.").id)
        assertEquals(DiagnosticKind.REPORT, DiagnosticEntries.parse("t · REPORT · Saved diagnostic report").kind)
        assertEquals(DiagnosticKind.ERROR, DiagnosticEntries.parse("t · STRANGE · x").kind)
        val plain = DiagnosticEntries.parse("no header here\nmore")
        assertEquals("no header here" to "", plain.title to plain.time)
    }

    @Test
    fun contentUpdatesAreDueAfterSixOrTwelveHours() {
        val hour = 3_600_000L
        val last = 100 * hour
        assertEquals(listOf(6, 12, 6), listOf(6, 12, 7).map(ContentUpdateSchedule::hours))
        assertFalse(ContentUpdateSchedule.due(last + 6 * hour - 1, last, 6))
        assertTrue(ContentUpdateSchedule.due(last + 6 * hour, last, 6))
        assertTrue(ContentUpdateSchedule.due(last + 6 * hour, last, 9))
        assertFalse(ContentUpdateSchedule.due(last + 11 * hour, last, 12))
        assertTrue(ContentUpdateSchedule.due(last + 12 * hour, last, 12))
        // Never attempted, or the clock went back.
        assertFalse(ContentUpdateSchedule.due(last, 0L, 6))
        assertFalse(ContentUpdateSchedule.due(last - hour, last, 6))
    }

    @Test
    fun playerTuningKeepsOnlyOfferedValues() {
        assertEquals(listOf(0, 30, 300, 0, 0), listOf(0, 30, 300, 45, -1).map(PlayerTuning::bufferSeconds))
        assertEquals(listOf(0, 5, 10, 3, 3), listOf(0, 5, 10, 4, 99).map(PlayerTuning::reconnectAttempts))
    }

    @Test
    fun guideTextSizesFollowTheChoiceTheLargeTextFlagAndClamp() {
        val a = startActivity()
        assertEquals(listOf(1, 1, 1), GuideTextSize.entries.map { a.guideTextChoice(it) })
        assertEquals(20f to 48, a.guideText(GuideTextSize.CHANNEL, 20f) to a.guideNameRowHeight(GuideTextSize.CHANNEL, 48))
        a.prefs.edit().putBoolean("large_text", true).commit()
        assertEquals(listOf(2, 2, 1), GuideTextSize.entries.map { a.guideTextChoice(it) })
        assertEquals(23f to 54, a.guideText(GuideTextSize.CATEGORY, 20f) to a.guideNameRowHeight(GuideTextSize.CATEGORY, 48))
        a.prefs.edit().putInt(GuideTextSize.PROGRAMME.preference, 9).putInt(GuideTextSize.CHANNEL.preference, 0).commit()
        assertEquals(26f to 18f, a.guideText(GuideTextSize.PROGRAMME, 20f) to a.guideText(GuideTextSize.CHANNEL, 20f))
        assertEquals(66 to 48, a.guideNameRowHeight(GuideTextSize.PROGRAMME, 48) to a.guideNameRowHeight(GuideTextSize.CHANNEL, 48))
    }
}
