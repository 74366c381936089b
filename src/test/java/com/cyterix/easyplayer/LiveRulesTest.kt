/*
 * Checks five rule objects by calling them directly with small inputs and comparing their results,
 * with no screen, server or looper involved. Each test builds its own values, so no state is
 * shared between tests and they can run in any order.
 */
package com.cyterix.easyplayer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules under the live lists: category visibility, list order, favorite order, catch-up window, return selection. */
@RunWith(RobolectricTestRunner::class)
@Config(application = VerifiedApplication::class, qualifiers = "w960dp-h540dp-land-television")
class LiveRulesTest {
    @Test
    fun categoryVisibilityHidesAndKnowsCategories() {
        val open = CategoryVisibility()
        // A CategoryVisibility built with no arguments allows any id it is given, the empty id
        // included.
        assertTrue(open.allows("1") && open.allows(""))
        val hidden = open.setVisible(setOf("1", "2"), false)
        assertFalse(hidden.allows("1"))
        // Hiding "1" and "2" leaves ids outside that set allowed.
        assertTrue(hidden.allows("3") && hidden.allows(""))
        assertTrue(hidden.setVisible(setOf("1"), true).allows("1"))
        // With a known set, newly added categories stay hidden until shown.
        val known = CategoryVisibility(emptySet(), setOf("1"))
        // "9" is outside the known set {"1"}, so it is refused even though nothing is hidden.
        assertFalse(known.allows("9"))
        val shown = known.setVisible(setOf("9"), true)
        assertTrue(shown.allows("9"))
        // Showing "9" also adds it to known, which becomes {"1", "9"}.
        assertEquals(setOf("1", "9"), shown.known)
        // hidden was built without a known set, and hiding categories leaves known null.
        assertEquals(null, hidden.known)
    }

    @Test
    fun listOrderPolicySortsByNameOrSavedIds() {
        val items = listOf("b" to "beta", "a" to "Alpha", "e" to "Éclair", "d" to "delta")
        // Each item is an id-name pair; apply reads the id from first and the name from second,
        // and order keeps only the ids so the asserts compare order alone.
        fun order(mode: Int, custom: List<String> = emptyList()) = ListOrderPolicy.apply(items, mode, custom, { it.first }, { it.second }).map { it.first }
        assertEquals(listOf("b", "a", "e", "d"), order(ListOrderPolicy.PROVIDER))
        // The names "Alpha", "beta", "delta" and "Éclair" give a, b, d, e, and DESC is the exact
        // reverse.
        assertEquals(listOf("a", "b", "d", "e"), order(ListOrderPolicy.ASC))
        assertEquals(listOf("e", "d", "b", "a"), order(ListOrderPolicy.DESC))
        // Repeated ids count once; ids missing from the saved order go last in provider order.
        assertEquals(listOf("d", "a", "b", "e"), order(ListOrderPolicy.CUSTOM, listOf("d", "a", "d", "x")))
        // An unknown mode such as 9 gives provider order.
        assertEquals(listOf("b", "a", "e", "d"), order(9))
    }

    @Test
    fun favoriteOrderMovesAndMergesIntoTheFullList() {
        val list = listOf("a", "b", "c", "d")
        // move(0, 2) takes "a" out and puts it back at index 2 of the remaining list: [b, c, a,
        // d].
        assertEquals(listOf("b", "c", "a", "d"), FavoriteOrder.move(list, 0, 2))
        // An index past the end, a negative index, or from equal to to returns the same list
        // instance, which assertSame checks.
        assertSame(list, FavoriteOrder.move(list, 0, 4))
        assertSame(list, FavoriteOrder.move(list, -1, 2))
        assertSame(list, FavoriteOrder.move(list, 1, 1))
        // The filtered slice [b, d] reordered to [d, b] keeps a and c where they are.
        assertEquals(listOf("a", "d", "c", "b"), FavoriteOrder.merge(list, listOf("d", "b")) { it })
    }

    @Test
    fun catchUpListsEndedProgrammesInsideTheArchiveDays() {
        // A fixed now makes the window edges exact; day and hour are in milliseconds.
        val now = 1_700_000_000_000L
        val day = 86_400_000L
        val hour = 3_600_000L
        val week = Channel("1", "One", "1", archive = true, archiveDays = 7)
        fun listed(c: Channel, start: Long, end: Long) = CatchupPolicy.available(c, Programme("t", "", start, end), now)
        assertTrue(listed(week, now - 2 * hour, now - hour))
        assertTrue(listed(week, now - 7 * day, now - 7 * day + hour))
        // A start one millisecond before the seven-day edge falls outside the window.
        assertFalse(listed(week, now - 7 * day - 1, now - 7 * day + hour))
        // A programme still running is not listed, one ending exactly at now counts as ended, and
        // a zero-length one is not listed.
        assertFalse(listed(week, now - hour, now + hour))
        assertTrue(listed(week, now - hour, now))
        assertFalse(listed(week, now - hour, now - hour))
        assertFalse(listed(week.copy(archive = false), now - 2 * hour, now - hour))
        // More than 31 days counts as 31.
        val long = week.copy(archiveDays = 90)
        assertEquals(31, CatchupPolicy.days(long))
        // Forty days back lies outside the 31-day cap, while 31 days back is inside it.
        assertFalse(listed(long, now - 40 * day, now - 40 * day + hour))
        assertTrue(listed(long, now - 31 * day, now - 31 * day + hour))
    }

    @Test
    fun liveReturnSelectionPrefersWhatIsPlaying() {
        val ids = setOf("1", "2")
        // An empty first argument stays empty. "@favorites" stays only when the third argument is
        // true; otherwise the second argument's category is chosen if ids contains it, and "" if
        // it does not.
        assertEquals("", LiveReturnSelection.category("", "1", false, ids))
        assertEquals("@favorites", LiveReturnSelection.category("@favorites", "1", true, ids))
        assertEquals("1", LiveReturnSelection.category("@favorites", "1", false, ids))
        assertEquals("2", LiveReturnSelection.category("2", "2", false, ids))
        assertEquals("1", LiveReturnSelection.category("2", "1", false, ids))
        assertEquals("", LiveReturnSelection.category("2", "9", false, ids))
        // row gives the index of the id and -1 when it is absent; a null id gives 0 on a non-empty
        // list and -1 on an empty one.
        assertEquals(1, LiveReturnSelection.row(listOf("a", "b"), "b"))
        assertEquals(-1, LiveReturnSelection.row(listOf("a", "b"), "z"))
        assertEquals(0, LiveReturnSelection.row(listOf("a", "b"), null))
        assertEquals(-1, LiveReturnSelection.row(emptyList(), null))
    }
}
