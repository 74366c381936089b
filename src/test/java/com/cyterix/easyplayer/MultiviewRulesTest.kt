/*
 * Checks pure rules of Multiview and recording by direct calls on MultiviewLayout and
 * RecordingPolicy. There is no Android runner, and each test builds its own inputs.
 */
package com.cyterix.easyplayer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** The pane geometry and audio rule of Multiview, and the recording rules. */
class MultiviewRulesTest {
    @Test
    fun layoutsFillTheAreaInsideTheMarginAndTheRemainderGoesRightAndDown() {
        // Margins of 4 and a gap of 6 fill 1280 wide: 4 + 633 + 6 + 633 + 4. The height is 712
        // plus the two margins.
        assertEquals(listOf(LayoutBox(4, 4, 633, 712), LayoutBox(643, 4, 633, 712)), MultiviewLayout.boxes(2))
        assertEquals(
            listOf(LayoutBox(4, 4, 844, 712), LayoutBox(854, 4, 422, 353), LayoutBox(854, 363, 422, 353)),
            MultiviewLayout.boxes(3)
        )
        assertEquals(
            listOf(LayoutBox(4, 4, 633, 353), LayoutBox(643, 4, 634, 353), LayoutBox(4, 363, 633, 354), LayoutBox(643, 363, 634, 354)),
            MultiviewLayout.boxes(4, 1281, 721)
        )
        // Five panes has no layout and throws.
        assertThrows(IllegalArgumentException::class.java) { MultiviewLayout.boxes(5) }
    }

    @Test
    fun audioStaysOnAnOccupiedPaneInRangeElseTheFirstOccupiedOne() {
        // Audio stays on pane 2 because it is occupied and below the count of 3. Pane 3 is out of
        // range, so the first occupied pane, 1, is chosen. Pane 1 is empty, so pane 0 is chosen.
        // With no occupied pane in range the result is -1.
        assertEquals(2, MultiviewLayout.audioSlot(2, setOf(0, 2), 3))
        assertEquals(1, MultiviewLayout.audioSlot(3, setOf(1, 2, 3), 3))
        assertEquals(0, MultiviewLayout.audioSlot(1, setOf(0), 4))
        assertEquals(-1, MultiviewLayout.audioSlot(-1, setOf(3), 2))
    }

    @Test
    fun theCurrentShowIsTheLatestStartedOneAiringNow() {
        val now = 10_000L
        val early = Programme("Early", "", 0, 20_000)
        val late = Programme("Late", "", now, 12_000)
        // Both Early and Late air at 10000, and the one with the later start wins.
        assertEquals(late, RecordingPolicy.currentProgramme(listOf(early, late, Programme("Next", "", 12_000, 15_000)), now))
        // A programme ending exactly at now is not current.
        assertNull(RecordingPolicy.currentProgramme(listOf(Programme("Over", "", 0, now)), now))
    }

    @Test
    fun transportAlignmentNeedsThreeSyncBytesOnePacketApart() {
        // stream puts junk bytes first and then writes 0x47 at the start of each 188-byte packet.
        fun stream(junk: Int, packets: Int) = ByteArray(junk + packets * 188).also { b -> repeat(packets) { b[junk + it * 188] = 0x47 } }
        assertEquals(0, RecordingPolicy.transportOffset(stream(0, 3), 564))
        assertEquals(5, RecordingPolicy.transportOffset(stream(5, 3), 569))
        // A sync byte in the junk does not count without two more behind it.
        assertEquals(5, RecordingPolicy.transportOffset(stream(5, 3).also { it[1] = 0x47 }, 569))
        // Two packets give only two sync bytes, so there is no offset; a 200-byte lead-in is not
        // found either, even with three aligned packets.
        assertNull(RecordingPolicy.transportOffset(stream(0, 2), 376))
        assertNull(RecordingPolicy.transportOffset(stream(200, 3), 764))
    }

    @Test
    fun titlesBecomeSafeFileNames() {
        // The colon, slash and quotes each become an underscore.
        assertEquals("News_ 24_7 _Live_", RecordingPolicy.safeTitle("News: 24/7 \"Live\""))
        // A blank title falls back to "Live TV", and long titles are cut to 65 characters.
        assertEquals("Live TV", RecordingPolicy.safeTitle("   "))
        assertEquals("a".repeat(65), RecordingPolicy.safeTitle("a".repeat(80)))
    }
}
