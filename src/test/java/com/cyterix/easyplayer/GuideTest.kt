/*
 * Exercises the guide screen end to end. Each test signs in to its own StandInServer and opens the
 * guide from home with the D-pad. It then moves focus between the category drawer (a ListView) and
 * the GuideGridView, checking rows, cells, the detail panel, menus, the hand-off to the player and
 * the saved bookmark. Rows are found through guide-row:<id> view tags and cells through Programme
 * tags, so assertions read what the grid actually bound. Listings load in the background, so tests
 * poll with until and settle the main looper before checking focus.
 */
package com.cyterix.easyplayer

import android.view.KeyEvent
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.View
import android.widget.ListView
import android.widget.TextView
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.server.StandInServer

/** The TV guide on the stand-in provider, reached from home with the remote. */
@RunWith(RobolectricTestRunner::class)
@Config(application = VerifiedApplication::class, qualifiers = "w960dp-h540dp-land-television")
class GuideTest {
    private val server = StandInServer.start(0)

    @After
    fun stop() = server.stop()

    /**
     * Thirty idles of 20 ms advance the looper by 600 ms in small steps, so posts delayed within
     * that span run in order.
     */
    private fun NNActivity.settle() = repeat(30) { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS) }

    /** Signs in to the stand-in provider, then opens the guide from its home tile. */
    private fun openGuide(): NNActivity = startActivity().signIn(server).apply {
        // RIGHT then OK from home opens the guide tile.
        press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        until("guide rows") { rowIds().isNotEmpty() }
        settle()
    }

    private val NNActivity.grid get() = stage.descendants().filterIsInstance<GuideGridView>().single()
    private val NNActivity.cats get() = stage.descendants().filterIsInstance<ListView>().single()
    /**
     * substringAfter returns an empty string for tags without the guide-row: prefix; ifEmpty turns
     * that into null so mapNotNull skips them.
     */
    private fun NNActivity.rowIds() = grid.descendants().mapNotNull { (it.tag as? String)?.substringAfter("guide-row:", "")?.ifEmpty { null } }
    private fun NNActivity.row(id: String) = grid.descendants().single { it.tag == "guide-row:$id" }
    /**
     * Programmes are read from the cell tags in view order.
     */
    private fun NNActivity.cells(id: String) = row(id).descendants().mapNotNull { it.tag as? Programme }
    /** Texts of the detail panel, the timeline and the preview (not the grid or the drawer). */
    private fun NNActivity.shownTexts() = (0 until stage.childCount).map { stage.getChildAt(it) }.filter { it.isShown && it !is GuideGridView }
        .flatMap { it.descendants() }.filterIsInstance<TextView>().map { it.text.toString() }
    private fun NNActivity.longOk() {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KEYCODE_DPAD_CENTER))
        // Holding one second between down and up makes this a long press.
        ShadowLooper.idleMainLooper(1_000, TimeUnit.MILLISECONDS)
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KEYCODE_DPAD_CENTER))
        ShadowLooper.idleMainLooper()
    }
    /**
     * Pairs the latest dialog's single ListView with its item labels, so tests can click an item
     * by label through indexOf.
     */
    private fun menuItems() = ShadowDialog.getLatestDialog().window!!.decorView.descendants()
        .filterIsInstance<ListView>().single().let { list -> list to (0 until list.count).map { list.getItemAtPosition(it).toString() } }

    @Test
    fun opensFromHomeOnTheProvidersChannelsAndXmltv() {
        val a = openGuide()
        assertEquals("guide", a.screen)
        // The first category's three channels fill the rows.
        assertEquals(listOf("101", "102", "103"), a.rowIds())
        // The guide opens with focus in the drawer, on its first category.
        assertSame(a.cats, a.focused)
        assertEquals("News", (a.cats.selectedItem as Category).name)
        // Weather Now has no EPG id: its XMLTV listings are found by its display name.
        until("listings") { a.cells("103").isNotEmpty() }
        assertTrue(a.cells("103").all { it.title.startsWith("Weather") || it.title.startsWith("Travel") })
        // A positive channel count shows the XMLTV guide was fetched and cached for this account.
        assertTrue(a.net.cachedXmltv(a.account!!)!!.channelCount > 0)
    }

    @Test
    fun dPadMovesTheFocusAndTheDetailPanelFollows() {
        val a = openGuide()
        // RIGHT from the drawer moves focus into the grid and hides the drawer.
        a.press(KEYCODE_DPAD_RIGHT); a.settle()
        assertSame(a.grid, a.focused)
        assertFalse(a.cats.isShown)
        until("listings") { a.cells("102").size > 1 }
        // DOWN moves to channel 102 and RIGHT to its second programme.
        a.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT)
        val second = a.cells("102")[1]
        // The duration is (end − start) / 60_000, so 3_600_000 ms shows as 60 min.
        assertTrue(a.shownTexts().containsAll(listOf("World News 24", second.title, second.time(), "${(second.end - second.start) / 60_000} min")))
        // The next programme shows when it starts inside the guide's two-hour window.
        assertEquals(a.cells("102").getOrNull(2)?.let { "Next: ${it.title}   ${it.time()}" }, a.shownTexts().firstOrNull { it.startsWith("Next: ") })
        // Ticks every 30 minutes over the two-hour window once the drawer is closed.
        assertEquals(4, a.stage.descendants().filterIsInstance<TextView>().count { it.isShown && it.text.matches(Regex("\\d+:\\d\\d [AP]M")) })
        // Left from the first column opens the drawer again.
        a.press(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT); a.settle()
        assertSame(a.cats, a.focused)
    }

    @Test
    fun okPreviewsThenPlaysFullScreenAndTheGuideKeyComesBack() {
        val a = openGuide()
        a.press(KEYCODE_DPAD_RIGHT); a.settle()
        // The first OK previews channel 101 and marks it chosen; the second OK plays it full
        // screen.
        a.press(KEYCODE_DPAD_CENTER)
        assertEquals("101", a.chosenChannel?.id)
        assertTrue("LIVE" in a.shownTexts())
        a.press(KEYCODE_DPAD_CENTER)
        assertEquals("player" to "live", a.screen to a.fullType)
        // The bookmark written on leaving brings the guide back on the playing channel; moved
        // three hours back, its first cell is a past programme, which plays as catch-up.
        a.guideBookmark = a.guideBookmark!!.let { it.copy(start = it.start - 3 * 3_600_000L) }
        // The red programme key leaves the player and returns to the guide.
        a.press(KeyEvent.KEYCODE_PROG_RED)
        until("guide rows") { a.screen == "guide" && a.rowIds().isNotEmpty() && a.cells("101").isNotEmpty() }
        a.settle()
        assertSame(a.grid, a.focused)
        // Selection lands on the first cell of the playing channel's row.
        assertEquals(0, a.grid.selectedItemPosition)
        a.press(KEYCODE_DPAD_CENTER)
        assertEquals("player" to "catchup", a.screen to a.fullType)
    }

    @Test
    fun backFromACatchupOpenedInTheGuideReturnsToTheGuide() {
        val a = openGuide()
        a.press(KEYCODE_DPAD_RIGHT); a.settle()
        // MENU opens the channel's options; choosing Catch-up opens a second dialog listing past
        // programmes.
        a.press(KeyEvent.KEYCODE_MENU)
        val (menu, items) = menuItems()
        menu.performItemClick(null, items.indexOf("Catch-up"), 0)
        val list = ShadowDialog.getLatestDialog().window!!.decorView.descendants().filterIsInstance<ListView>().single()
        // Catch-up entries arrive in the background.
        until("the catch-up list") { list.count > 0 }
        list.performItemClick(null, 0, 0)
        assertEquals("player" to "catchup", a.screen to a.fullType)
        // Back from this catch-up returns to the guide, not home.
        a.press(KEYCODE_BACK)
        assertEquals("guide", a.screen)
    }

    @Test
    fun categoryDrawerPicksFiltersAndOffersItsMenus() {
        val a = openGuide()
        // DOWN in the drawer selects the second category, and the grid switches to channels 201
        // and 202 without OK.
        a.press(KEYCODE_DPAD_DOWN); a.settle()
        assertEquals(listOf("201", "202"), a.rowIds())
        // OK moves focus to the grid, and Back from the grid returns it to the drawer.
        a.press(KEYCODE_DPAD_CENTER); a.settle()
        assertSame(a.grid, a.focused)
        a.press(KEYCODE_BACK); a.settle()
        assertSame(a.cats, a.focused)
        // Typing in the search box filters the list.
        a.press(KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_N)
        assertEquals(listOf("Entertainment"), (0 until a.cats.count).map { (a.cats.getItemAtPosition(it) as Category).name })
        // A long OK here, before moving down to a category, opens the Manage categories dialog.
        a.longOk()
        val manage = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Manage categories", Shadows.shadowOf(manage).title)
        manage.dismiss()
        // Long OK on a category opens its menu; hiding it rebuilds the guide without it.
        a.press(KEYCODE_DPAD_DOWN)
        a.longOk()
        val (menu, items) = menuItems()
        assertTrue("Hide category" in items)
        menu.performItemClick(null, items.indexOf("Hide category"), 0)
        until("rebuilt guide") { a.rowIds().isNotEmpty() }
        // Entertainment no longer appears in the drawer after hiding it.
        assertFalse((0 until a.cats.count).any { (a.cats.getItemAtPosition(it) as Category).name == "Entertainment" })
    }

    @Test
    fun menuAndLongOkOpenChannelOptions() {
        val a = openGuide()
        a.press(KEYCODE_DPAD_RIGHT); a.settle()
        a.press(KeyEvent.KEYCODE_MENU)
        val (menu, items) = menuItems()
        // For a channel not yet a favourite, the first option adds it.
        assertEquals("Add to Favorites", items.first())
        menu.performItemClick(null, 0, 0)
        a.settle()
        assertTrue(a.favorite(Channel("101", "News One", "1"), "live"))
        // A shown star icon described as Favorite marks the channel.
        assertTrue(a.stage.descendants().any { it is NNIcon && it.kind == "star" && it.isShown && it.contentDescription == "Favorite" })
        a.longOk()
        // Once the channel is a favourite, the long-OK menu offers removal first.
        assertEquals("Remove from Favorites", menuItems().second.first())
    }

    @Test
    fun visibleRowsGetXmltvListingsOrTheShortEpg() {
        @Suppress("UNCHECKED_CAST")
        (server.data()["live"] as List<MutableMap<String, Any?>>).single { it["id"].toString().startsWith("202") }["xmltv"] = false
        val a = openGuide()
        a.press(KEYCODE_DPAD_DOWN); a.settle()
        until("listings") { a.cells("201").isNotEmpty() && a.cells("202").isNotEmpty() }
        val sportsTwo = Channel("202", "Sports Two HD", "2", epgId = "sportstwo.uk")
        // Empty XMLTV listings for 202 while its row still has cells show that the short EPG
        // filled it.
        assertTrue(a.net.cachedXmltv(a.account!!)!!.forChannel(sportsTwo).isEmpty())
    }

    @Test
    fun aFailedXmltvRefreshIsTriedAgainAfterFiveMinutes() {
        val a = openGuide()
        until("the XMLTV guide") { a.net.cachedXmltv(a.account!!) != null }
        val old = a.net.cachedXmltv(a.account!!)
        // The provider answers an empty guide once, which fails the refresh and keeps the old one.
        val live = server.data()["live"]
        server.data()["live"] = emptyList<Any>()
        assertTrue(runCatching { a.net.refreshXmltv(a.account!!) }.isFailure)
        // Restored before the retry, so the next fetch can succeed.
        server.data()["live"] = live
        // The program reads the wall clock, so the failed attempt is aged by six minutes instead.
        val entry = (Xtream::class.java.getDeclaredField("xmlCache").apply { isAccessible = true }.get(a.net) as Map<*, *>).values.single()!!
        // Subtracting 360_000 ms (six minutes) from the entry's at stamp puts the failure past the
        // five-minute wait.
        entry.javaClass.getDeclaredField("at").apply { isAccessible = true }.let { it.setLong(entry, it.getLong(entry) - 360_000L) }
        // guide runs on a worker thread that is joined, so any fetch it starts has finished before
        // the assert.
        thread { a.net.guide(a.account!!, Channel("101", "News One", "1")) }.join()
        // A different cached object shows that guide fetched the XMLTV guide again.
        assertNotSame(old, a.net.cachedXmltv(a.account!!))
    }

    @Test
    fun rowsChangedWhileTheGridIsDetachedShowOnceItIsBack() {
        val a = openGuide()
        val grid = a.grid
        // The grid is detached when DOWN changes category, so the rows change while no grid is
        // attached.
        a.stage.removeView(grid)
        a.press(KEYCODE_DPAD_DOWN); a.settle()
        a.stage.addView(grid); a.settle()
        // Once re-attached, the grid shows the newer category's rows.
        assertEquals(listOf("201", "202"), a.rowIds())
    }

    @Test
    fun backClosesTheDrawerThenGoesHomeKeepingTheBookmark() {
        val a = openGuide()
        a.press(KEYCODE_DPAD_DOWN); a.settle()
        // RIGHT then DOWN moves to channel 202 in the grid.
        a.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN); a.settle()
        // The first Back only leaves the grid for the drawer, staying on the guide.
        a.press(KEYCODE_BACK); a.settle()
        assertEquals("guide", a.screen)
        assertSame(a.cats, a.focused)
        a.press(KEYCODE_BACK)
        assertEquals("home", a.screen)
        // The bookmark records category 2, channel 202 and that the drawer was open.
        assertEquals(Triple("2", "202", true), a.guideBookmark!!.let { Triple(it.category, it.channel, it.categoriesOpen) })
        a.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        until("guide rows") { a.rowIds().isNotEmpty() }
        // Reopening the guide brings back the bookmarked category's rows.
        assertEquals(listOf("201", "202"), a.rowIds())
    }
}
