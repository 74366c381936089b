/*
 * Drives the Live TV screens with remote keys against the server started by StandInServer, after
 * signing in through startActivity and signIn. Key presses go either to the activity window
 * (press) or straight to the latest dialog (dialogPress), and the looper is advanced after each
 * press so rebuilt lists can be read. Helpers read what the user would see: channel names by tag,
 * category rows as a name and a count, and menu rows through the dialog's single ListView. Menus
 * are opened with MENU and driven by choose, which steps the dialog selection to a row and presses
 * OK.
 */
package com.cyterix.easyplayer

import android.content.DialogInterface
import android.view.KeyEvent
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.KeyEvent.KEYCODE_MENU
import android.view.View
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.server.StandInServer

/** Live TV, channel options, catch-up, favorites, history, categories and list order on the stand-in provider. */
@RunWith(RobolectricTestRunner::class)
@Config(application = VerifiedApplication::class, qualifiers = "w960dp-h540dp-land-television")
class LiveTvTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server on a free port,
     * and stop shuts it down after the test.
     */
    private val server = StandInServer.start(0)

    @After
    fun stop() = server.stop()

    /**
     * Moves the main looper clock on 20 steps of 20 ms, 400 ms in all, so posted work and short
     * delays run.
     */
    private fun settle() = repeat(20) { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS) }

    private fun signedIn() = startActivity().signIn(server)

    /** Home › the small tile named tile. */
    private fun NNActivity.openTile(tile: String) {
        // Down leaves the large tiles for the small ones. Up to 4 rights, then one down, then up
        // to 3 lefts reach the tile, and each step is skipped once focus already has that
        // description.
        press(KEYCODE_DPAD_DOWN)
        repeat(4) { if (focused?.contentDescription != tile) press(KEYCODE_DPAD_RIGHT) }
        if (focused?.contentDescription != tile) press(KEYCODE_DPAD_DOWN)
        repeat(3) { if (focused?.contentDescription != tile) press(KEYCODE_DPAD_LEFT) }
        press(KEYCODE_DPAD_CENTER)
        settle()
    }

    /** Home › Settings › Account & Playlists › the row key. */
    private fun NNActivity.openAccountRow(key: String) {
        openTile("Settings")
        // Up to 7 ups reach the Account & Playlists entry, right enters its rows, and up to 25
        // downs stop on the row whose tag equals key.
        repeat(7) { if (focused?.contentDescription != "Account & Playlists") press(KEYCODE_DPAD_UP) }
        press(KEYCODE_DPAD_RIGHT)
        repeat(25) { if (focused?.tag != key) press(KEYCODE_DPAD_DOWN) }
        press(KEYCODE_DPAD_CENTER)
    }

    private fun openLive() = signedIn().apply {
        // Home first focuses the Live TV tile (see HomeTest), so OK opens Live TV, and the test
        // waits until channel rows have loaded.
        press(KEYCODE_DPAD_CENTER)
        until("channel rows") { rows().isNotEmpty() }
        settle()
    }

    /**
     * The first ListView under the stage is taken as the category list.
     */
    private val NNActivity.cats get() = stage.descendants().filterIsInstance<ListView>()[0]
    private fun NNActivity.rows() = stage.descendants().filter { it.tag == "live-channel-name" }.map { (it as TextView).text.toString() }
    private fun NNActivity.categoryRows() = cats.descendants().filterIsInstance<FrameLayout>()
        .map { row -> (0..1).joinToString(" ") { (row.getChildAt(it) as TextView).text } }
    /**
     * Only TextViews that are shown count, so hidden detail views do not match.
     */
    private fun NNActivity.texts() = stage.descendants().filter { it.isShown }.filterIsInstance<TextView>().map { it.text.toString() }

    /** Presses keys in the dialog on top. */
    private fun dialogPress(vararg codes: Int) = codes.forEach {
        // Keys go straight to the dialog, without the focus search that Window.press adds for
        // unhandled arrows.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
        ShadowDialog.getLatestDialog().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
        settle()
    }

    private fun menuItems(): List<String> = ShadowDialog.getLatestDialog().window!!.decorView.descendants().filterIsInstance<ListView>().single()
        .let { list -> (0 until list.count).map { list.getItemAtPosition(it).toString() } }

    /** Moves down the menu on top to the row reading text, then OK. */
    private fun choose(text: String) {
        val list = ShadowDialog.getLatestDialog().window!!.decorView.descendants().filterIsInstance<ListView>().single()
        // A row matches either its plain text or a SheetAction whose toString starts with that
        // title. Up to 8 up or down presses bring the selection to that index before OK.
        val at = menuItems().indexOfFirst { it == text || it.startsWith("SheetAction(title=$text,") }
        repeat(8) { if (list.selectedItemPosition != at) dialogPress(if (at > list.selectedItemPosition) KEYCODE_DPAD_DOWN else KEYCODE_DPAD_UP) }
        dialogPress(KEYCODE_DPAD_CENTER)
    }

    @Test
    fun liveTvShowsCategoriesChannelsDetailsThenPreviewAndFullScreen() {
        val a = openLive()
        assertEquals("live", a.screen)
        // Favorites and History come first with their counts, then the provider categories; News
        // is selected, so its three channels are listed.
        assertEquals(listOf("Favorites 0", "History 0", "News 3", "Sports 2", "Entertainment 2"), a.categoryRows())
        assertEquals(listOf("News One", "World News 24", "Weather Now"), a.rows())
        val catchup = a.stage.descendants().filter { it.contentDescription == "Catch-up available" }.map { it.visibility == View.VISIBLE }
        // Only the first News channel shows the catch-up icon.
        assertEquals(listOf(true, false, false), catchup)
        a.press(KEYCODE_DPAD_DOWN)
        // Down selects World News 24, and the detail pane must show one of the listed programme
        // titles for it.
        until("programme of World News 24") { "World News 24" in a.texts() && a.texts().any { it in listOf("Morning Briefing", "Business Today", "World Report", "Newsroom Live") } }
        assertTrue("OK on channel · Start preview" in a.texts())
        a.press(KEYCODE_DPAD_CENTER)
        // The first OK starts a preview of channel 102 without leaving the screen.
        assertEquals("102", a.chosenChannel?.id)
        assertTrue("OK on preview · Watch full screen" in a.texts())
        // The shipped stand-in's live stream does not end: seconds later the preview still plays.
        repeat(20) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(100) }
        assertEquals(androidx.media3.common.Player.STATE_READY, a.player!!.playbackState)
        // A second OK on the previewed channel opens it full screen.
        a.press(KEYCODE_DPAD_CENTER)
        assertEquals("player", a.screen)
        a.press(KEYCODE_BACK)
        until("back on Live TV") { a.screen == "live" && a.rows().isNotEmpty() }
        settle()
        assertEquals(listOf("News One", "World News 24", "Weather Now"), a.rows())
        // After BACK, the channel list gets its focus back on row 1, the channel that was playing.
        assertEquals(1, (a.focused as ListView).selectedItemPosition)
        // Another category: left to the categories, down to Sports.
        a.press(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN)
        settle()
        assertEquals(listOf("Sports One", "Sports Two HD"), a.rows())
        assertTrue("2 channels" in a.texts())
    }

    @Test
    fun channelOptionsToggleFavoriteMoveAndSortAndEditHistory() {
        val a = openLive()
        a.press(KEYCODE_MENU)
        // These are the menu rows for a News channel that is not a favorite.
        assertEquals(listOf("Add to Favorites", "Sort channels", "Move channel", "Move to top", "Move to bottom", "Catch-up"), menuItems())
        choose("Add to Favorites")
        assertTrue("Favorites 1" in a.categoryRows())
        // Adding the channel stores 101 as a live favorite and shows the Favorite icon on its row.
        assertTrue(a.favorite(Channel("101", "", ""), "live"))
        assertTrue(a.stage.descendants().any { it.contentDescription == "Favorite" && it.isShown })
        a.press(KEYCODE_MENU); choose("Move to bottom")
        // Move to bottom sends News One from the top of News to the end.
        assertEquals(listOf("World News 24", "Weather Now", "News One"), a.rows())
        // Move channel opens a dialog in which one down and OK move the focused channel one place
        // down.
        a.press(KEYCODE_MENU); choose("Move channel"); dialogPress(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        assertEquals(listOf("Weather Now", "World News 24", "News One"), a.rows())
        a.press(KEYCODE_MENU); choose("Sort channels"); choose("A–Z")
        assertEquals(listOf("News One", "Weather Now", "World News 24"), a.rows())
        // After A–Z, News One is on top and focused, and it is a favorite, so its menu now offers
        // removal.
        a.press(KEYCODE_MENU); choose("Remove from Favorites")
        assertTrue("Favorites 0" in a.categoryRows())
        // History: two watched channels, one removed, then all cleared.
        a.remember(Channel("201", "Sports One", "2"), "live", history = true)
        a.remember(Channel("102", "World News 24", "1"), "live", history = true)
        a.press(KEYCODE_BACK); a.press(KEYCODE_DPAD_CENTER)
        until("channel rows") { a.rows().isNotEmpty() }
        // From News, left and up select History, which is listed newest first.
        a.press(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_UP)
        settle()
        assertEquals(listOf("World News 24", "Sports One"), a.rows())
        a.press(KEYCODE_DPAD_RIGHT, KEYCODE_MENU)
        // A History row's menu offers removing it, clearing all history, and adding it to
        // favorites.
        assertEquals(listOf("Remove channel from History", "Clear all channel history", "Add to Favorites"), menuItems())
        choose("Remove channel from History")
        assertEquals(listOf("Sports One"), a.rows())
        // Clearing asks for confirmation, and choosing "Clear history" empties the list and sets
        // the count to 0.
        a.press(KEYCODE_MENU); choose("Clear all channel history"); choose("Clear history")
        assertEquals(emptyList<String>(), a.rows())
        assertTrue("History 0" in a.categoryRows())
    }

    @Test
    fun catchUpListsPastProgrammesNewestFirstAndPlaysOne() {
        val a = openLive()
        a.press(KEYCODE_MENU); choose("Catch-up")
        val dialog = ShadowDialog.getLatestDialog()
        val texts = { dialog.window!!.decorView.descendants().filterIsInstance<TextView>().map { it.text.toString() } }
        // The catch-up dialog loads its programmes asynchronously; its header ends with the
        // archive length, which is 3 days here.
        until("catch-up list") { texts().any { it.endsWith("programmes · 3-day archive") } }
        val list = dialog.window!!.decorView.descendants().filterIsInstance<ListView>().single()
        val starts = (0 until list.count).map { (list.getItemAtPosition(it) as Programme).start }
        // The list is expected to hold more than ten programmes, newest start first, none starting
        // more than three days back.
        assertTrue(starts.size > 10 && starts == starts.sortedDescending() && starts.last() >= System.currentTimeMillis() - 3 * 86_400_000L)
        dialogPress(KEYCODE_DPAD_CENTER)
        assertEquals("player", a.screen)
        // OK on the first programme opens the player in catch-up mode.
        assertEquals("catchup", a.fullType)
    }

    @Test
    fun rightFromTheCategoriesAndLeftFromThePreviewReachTheChannelList() {
        val a = openLive()
        val channels = a.stage.descendants().filterIsInstance<ListView>().single { it.adapter is ChannelAdapter }
        // Entertainment's rows, Movie Max with its catch-up icon among them.
        a.press(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN)
        settle()
        assertEquals(listOf("Movie Max", "Music Hits"), a.rows())
        // Right from the categories focuses the channel list, one more right focuses the preview,
        // and left from the preview returns to the same channel ListView.
        a.press(KEYCODE_DPAD_RIGHT)
        assertSame(channels, a.focused)
        a.press(KEYCODE_DPAD_RIGHT)
        assertEquals("Preview", a.focused?.contentDescription)
        a.press(KEYCODE_DPAD_LEFT)
        assertSame(channels, a.focused)
    }

    @Test
    fun rowsShowWhatIsOnFromTheXmltvAtTheFirstVisit() {
        val a = openLive()
        val row = a.stage.descendants().filterIsInstance<LiveChannelRow>().single { it.channel?.id == "102" }
        // The row first shows the unavailable text until programme data arrives for it.
        until("World News 24's programme") { row.programme.text != "Programme information unavailable" }
        val now = System.currentTimeMillis()
        // The expected title comes from the cached XMLTV entry whose start is at or before now and
        // whose end is after now.
        val onNow = a.net.cachedXmltv(a.account!!)!!.forChannel(row.channel!!).single { now in it.start until it.end }
        assertEquals(onNow.title, row.programme.text.toString())
    }

    @Test
    fun holdingBackOpensThePreviewFullScreenUnlessTheToggleIsOff() {
        val a = openLive()
        fun holdBack() {
            // The down event is at time 0 and the up event at time 1000, so BACK reads as held for
            // one second.
            a.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KEYCODE_BACK, 0))
            a.dispatchKeyEvent(KeyEvent(0, 1_000, KeyEvent.ACTION_UP, KEYCODE_BACK, 0))
            settle()
        }
        a.press(KEYCODE_DPAD_CENTER)
        val previewed = a.chosenChannel!!
        holdBack()
        // Holding BACK while a preview plays opens that channel full screen as a live item.
        assertEquals(Triple("player", "live", previewed.id), Triple(a.screen, a.fullType, a.fullItem?.id))
        a.press(KEYCODE_BACK)
        until("the preview again") { a.screen == "live" && a.hasLivePlayer(previewed) }
        // With remote_hold_back false, the same hold acts as a plain BACK and leaves Live TV for
        // home.
        a.prefs.edit().putBoolean("remote_hold_back", false).commit()
        holdBack()
        assertEquals("home", a.screen)
    }

    @Test
    fun favoritesAndHistoryScreensFromHomeAndAccountDetails() {
        val a = signedIn()
        // The two favorites are stored directly; the saved screen lists them with their type
        // labels "Live TV" and "Movie".
        a.remember(Channel("101", "News One", "1"), "live")
        a.remember(Channel("2001", "Night Runner", "10"), "vod")
        a.openTile("Favorites")
        assertEquals("saved", a.screen)
        assertTrue(a.texts().containsAll(listOf("News One", "Live TV", "Night Runner", "Movie")))
        // Focus starts on News One, and moving it to the bottom puts Night Runner first. Focus
        // stays on News One, so the removal that follows drops it.
        a.press(KEYCODE_MENU); choose("Move to bottom")
        val names = { a.texts().filter { it == "News One" || it == "Night Runner" } }
        assertEquals(listOf("Night Runner", "News One"), names())
        a.press(KEYCODE_MENU); choose("Remove favorite")
        assertEquals(listOf("Night Runner"), names())
        // Only the vod favorite is left in the saved list.
        assertEquals(listOf("vod"), a.saved(false).map { it.optString("type") })
        a.press(KEYCODE_BACK)
        a.remember(Channel("102", "World News 24", "1"), "live", history = true)
        a.openTile("History")
        // History rows read as the name, a bullet, and the type.
        assertTrue("World News 24 • live" in a.texts())
        a.press(KEYCODE_DPAD_CENTER)
        assertEquals("player", a.screen)
        a.press(KEYCODE_BACK)
        // BACK from the player returns to the saved screen, and a second BACK returns home.
        assertEquals("saved", a.screen)
        a.press(KEYCODE_BACK)
        until("home") { a.screen == "home" }
        a.openAccountRow("account_details")
        assertEquals("account", a.screen)
        // The account screen shows the signed-in username and the provider's connection limit, and
        // no field is left without a value.
        assertTrue(a.texts().containsAll(listOf("Username", "demo", "Max connections", "2")))
        assertFalse("Not provided" in a.texts())
    }

    @Test
    fun categoryMenuManageCategoriesAndVisibilityScreen() {
        val a = openLive()
        a.press(KEYCODE_DPAD_LEFT, KEYCODE_MENU)
        // These are the menu rows for a focused category; left from the channels lands on News.
        assertEquals(listOf("Sort categories", "Move category", "Hide category", "Manage categories"), menuItems())
        choose("Hide category")
        until("rebuilt") { a.rows().isNotEmpty() }
        // Hiding News removes it from the categories and selects Sports, the next one.
        assertEquals(listOf("Favorites 0", "History 0", "Sports 2", "Entertainment 2"), a.categoryRows())
        assertEquals(listOf("Sports One", "Sports Two HD"), a.rows())
        a.press(KEYCODE_DPAD_LEFT, KEYCODE_MENU); choose("Manage categories")
        val manage = ShadowAlertDialog.getLatestAlertDialog()
        val boxes = manage.listView
        // Manage categories lists only the provider categories, News unchecked; clicking its box
        // and OK shows it again.
        assertEquals(listOf(false, true, true), (0 until boxes.count).map { boxes.isItemChecked(it) })
        boxes.performItemClick(boxes.getChildAt(0), 0, 0)
        manage.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until("rebuilt") { a.rows().isNotEmpty() && "News 3" in a.categoryRows() }
        // Settings › Category visibility: one switch per category, saved at once.
        a.press(KEYCODE_BACK)
        a.openAccountRow("category_visibility")
        assertEquals("category_visibility", a.screen)
        // Three downs move the settings list to the News switch, which reads as On.
        a.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN)
        assertEquals("News, On", a.focused?.let { (it as ListView).selectedView?.contentDescription })
        a.press(KEYCODE_DPAD_CENTER)
        // OK turns it off and saves it at once, so visibility for live refuses "1", the News id.
        assertFalse(a.categoryVisibility("live").allows("1"))
        assertTrue(a.stage.descendants().any { it.contentDescription == "News, Off" })
    }

    @Test
    fun categoriesSortAndMoveInTheirSavedOrder() {
        val a = openLive()
        // Z–A puts Sports first; Favorites and History stay at the top in both orders.
        a.press(KEYCODE_DPAD_LEFT, KEYCODE_MENU); choose("Sort categories"); choose("Z–A")
        until("rebuilt") { a.rows().isNotEmpty() }
        assertEquals(listOf("Favorites 0", "History 0", "Sports 2", "News 3", "Entertainment 2"), a.categoryRows())
        // Move category takes the focused category, Sports, one place up, above News. The
        // categories' order mode is then read back as 3.
        a.press(KEYCODE_DPAD_LEFT, KEYCODE_MENU); choose("Move category"); dialogPress(KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER)
        until("rebuilt") { a.rows().isNotEmpty() }
        assertEquals(listOf("Favorites 0", "History 0", "News 3", "Sports 2", "Entertainment 2"), a.categoryRows())
        assertEquals(3, a.orderMode("live-categories"))
    }
}
