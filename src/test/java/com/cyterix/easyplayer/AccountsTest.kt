/*
 * Drives NNActivity through remote key events under Robolectric against a StandInServer, checking
 * sign-in, restoring saved playlists, the My Playlists actions, content updates and the app-update
 * check. Before each test a new server starts and the panel_config_url preference is pointed at
 * it. After each test the server stops and SoftKeyStore is removed, so a keystore installed by one
 * test never reaches the next. The helpers read TextView texts from a view tree or from the latest
 * dialog, and send dialog keys as down/up pairs. Tests wait on the activity's screen or focus
 * before asserting, because answers arrive after the key that asked for them.
 */
package com.cyterix.easyplayer

import android.app.AlertDialog
import android.app.Dialog
import android.preference.PreferenceManager
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.keystore.SoftKeyStore
import stubs.server.StandInServer

/**
 * Uses VerifiedApplication with 960×540dp landscape television resources, so layouts and focus
 * order come from the TV configuration.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = VerifiedApplication::class, qualifiers = "w960dp-h540dp-land-television")
class AccountsTest {
    /**
     * lateinit because pointAtStandIn assigns a new server for each test; reading it before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var server: StandInServer
    /**
     * A getter rather than a stored value, so each use reads baseUrl from the server of the
     * current test.
     */
    private val standIn get() = Provider("standin", "Stand-in IPTV", server.baseUrl())

    @Before
    fun pointAtStandIn() {
        server = StandInServer.start(0)
        // commit() writes synchronously, so the URL is stored before the test body starts the
        // activity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("panel_config_url", server.panelConfigUrl()).commit()
    }

    @After
    fun stop() { server.stop(); SoftKeyStore.remove() }

    /**
     * Signs in with the demo credentials and blocks until home shows; returning the receiver lets
     * it chain after startActivity().
     */
    private fun NNActivity.signedIn(): NNActivity {
        signInAndSave(standIn, "demo", "demo1234")
        waitFor("home") { screen == "home" }
        return this
    }

    /**
     * EditText extends TextView, so field contents are collected along with labels, in
     * descendants() order.
     */
    private fun texts(root: View) = root.descendants().mapNotNull { (it as? TextView)?.text?.toString() }
    private val dialog: Dialog get() = ShadowDialog.getLatestDialog()
    /**
     * Yields false rather than throwing when no dialog exists yet, since the ?.let gives null and
     * null == true is false.
     */
    private fun dialogSays(text: String) = ShadowDialog.getLatestDialog()?.let { texts(it.window!!.decorView).contains(text) } == true

    private fun Dialog.press(vararg codes: Int) = codes.forEach {
        // The main looper is idled after each down/up pair, so work posted by one key runs before
        // the next key arrives.
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it)); dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it)); ShadowLooper.idleMainLooper()
    }

    /** Moves down the focused menu list to the item and presses OK on it. */
    private fun Dialog.choose(item: String) {
        // The cast fails unless focus sits on a ListView inside the dialog.
        val list = window!!.decorView.findFocus() as ListView
        // count + 1 rounds let the check run once more after the last DOWN, so the bottom row is
        // tested too; running out of rounds means no row matched.
        repeat(list.count + 1) {
            // endsWith accepts rows that carry a prefix before the label; return press(...) leaves
            // choose as soon as OK is sent.
            if ((list.selectedView as? TextView)?.text?.endsWith(item) == true) return press(KeyEvent.KEYCODE_DPAD_CENTER)
            press(KeyEvent.KEYCODE_DPAD_DOWN)
        }
        throw AssertionError("No menu item $item")
    }

    /** Holds OK on the focused list row long enough for its options. */
    private fun NNActivity.holdOk() {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        // Idling two seconds advances Robolectric's clock between down and up, so delayed
        // callbacks posted on ACTION_DOWN fire before the release.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        ShadowLooper.idleMainLooper()
    }

    /** Types into the focused field, the cursor after the text. */
    private fun NNActivity.type(text: String) = (focused as EditText).run { setText(text); setSelection(text.length) }

    @Test
    fun signInRefusesEmptyAndWrongCredentialsThenOpensHome() {
        val activity = startActivity()
        activity.waitFor("the login form with the panel's providers") { activity.screen == "login" && activity.focused is EditText }
        // UP then OK from the first field reaches the provider selector, whose choices appear in a
        // popup window.
        activity.press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER)
        val picker = Shadows.shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        // Row 0 is the first provider the panel listed; once chosen, the label shows it with a
        // check mark.
        picker.performItemClick(picker.getChildAt(0), 0, 0)
        assertEquals("✓   Stand-in IPTV", activity.providerLabel?.text.toString())
        activity.press(KeyEvent.KEYCODE_DPAD_DOWN)
        activity.type("demo")
        // Two DOWNs from the username skip the empty password field and reach sign-in, so the
        // empty-credentials toast shows without a request.
        activity.press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("Enter your username and password.", ShadowToast.getTextOfLatestToast())
        activity.press(KeyEvent.KEYCODE_DPAD_UP)
        // The server refuses this password, which produces the Login failed dialog.
        activity.type("wrong")
        activity.press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        activity.waitFor("the refusal") { activity.screen == "login" && dialogSays("Login failed") }
        assertTrue(texts(dialog.window!!.decorView).containsAll(listOf("Please check your selected provider, username and password, then try again.")))
        dialog.press(KeyEvent.KEYCODE_DPAD_CENTER)
        // A refused login leaves no account set.
        assertNull(activity.account)

        activity.press(KeyEvent.KEYCODE_DPAD_UP)
        activity.type("demo1234")
        activity.press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        activity.waitFor("home") { activity.screen == "home" }
        val account = activity.account!!
        // The account is filled from the server's reply: username, time zone and a connection
        // limit of 2.
        assertEquals(listOf("demo", "Europe/London", 2), listOf(account.username, account.zone, account.maxConnections))
        // expires is in seconds, so the current time is divided by 1000 before comparing.
        assertTrue(account.expires > System.currentTimeMillis() / 1000)
        // No keystore here: signed in, but the playlist could not be saved.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You're signed in, but this device couldn't save"))
    }

    @Test
    fun restoreAtStartCannotReopenTheSealedFile() {
        // Gives the app a keystore so the signed-in playlist can be sealed and saved.
        SoftKeyStore.install()
        val first = startActivity()
        first.waitFor("login") { first.screen == "login" }
        first.signedIn()
        // One saved entry and no toast show that the first save succeeded.
        assertEquals(1, first.savedAccounts.entries.size)
        assertNull(ShadowToast.getTextOfLatestToast())
        // The file header is a hidden literal, so the sealed file is not recognised again.
        val second = startActivity()
        second.waitFor("login") { second.screen == "login" }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved playlists could not be opened on this device."))
        assertNull(second.account)
        // The preview opens home without an account.
        second.waitFor("focus") { second.focused != null }
        // Three DOWNs then RIGHT move from the top of home to the Demo Playlist tile.
        second.press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals("Demo Playlist", second.focused?.contentDescription)
        second.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf("home", "Demo Playlist"), listOf(second.screen, second.playlistLabel()))
        // demo marks that home is showing the preview rather than an account's content.
        assertTrue(second.demo)
    }

    @Test
    fun myPlaylistsListsTheSavedLoginAndOffersItsActions() {
        SoftKeyStore.install()
        val activity = startActivity().signedIn()
        // Two DOWNs from home reach the Playlists tile.
        activity.press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("Playlists", activity.focused?.contentDescription)
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("playlists", activity.screen)
        activity.waitFor("rows") { texts(activity.stage).contains("Current") }
        // The row title is the provider name, and the subtitle joins provider and username with a
        // spaced middle dot.
        assertTrue(texts(activity.stage).containsAll(listOf("Stand-in IPTV", "Stand-in IPTV  ·  demo", "Add Playlist", "Sign out")))

        // Focus starts on the saved-login row, so the hold opens that row's options.
        activity.holdOk()
        dialog.choose("Rename playlist")
        val rename = ShadowDialog.getLatestDialog() as AlertDialog
        // single() fails unless the rename dialog holds exactly one EditText.
        val name = rename.window!!.decorView.descendants().filterIsInstance<EditText>().single()
        assertEquals("Stand-in IPTV", name.text.toString())
        name.setText("Living room")
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Storing again needs the sealed file opened, which the hidden header prevents.
        activity.waitFor("the refused change") { ShadowToast.getTextOfLatestToast() == "The playlist changes could not be saved securely. Please try again." }
        assertEquals("playlists", activity.screen)

        // Rows are rebuilt after the toast; waiting for focus again avoids holding OK before a row
        // can take it.
        activity.waitFor("rows") { activity.focused != null }
        activity.holdOk()
        dialog.choose("Update login")
        assertEquals("login", activity.screen)
        // Update login keeps the saved username but leaves the password empty, so it must be typed
        // again.
        assertEquals(listOf("demo", ""), listOf(activity.draftUser, activity.draftPassword))
        assertEquals("✓   Stand-in IPTV", activity.providerLabel?.text.toString())

        // Back from that login form returns to My Playlists, not home.
        activity.press(KeyEvent.KEYCODE_BACK)
        assertEquals("playlists", activity.screen)
        activity.waitFor("rows") { activity.focused != null }
        activity.press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("Add Playlist", activity.focused?.contentDescription)
        activity.press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals("Sign out", activity.focused?.contentDescription)
        // Reset so the wait below can match only a toast raised by this sign-out.
        ShadowToast.reset()
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        activity.waitFor("the refused sign-out") { ShadowToast.getTextOfLatestToast() == "The playlist changes could not be saved securely. Please try again." }
        // The same failed save blocks the sign-out, so the account remains.
        assertNotNull(activity.account)

        activity.waitFor("rows") { activity.focused != null }
        // UP then OK reaches Add Playlist, which opens an empty login form that still offers My
        // Playlists.
        activity.press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf("login", "", ""), listOf(activity.screen, activity.draftUser, activity.draftPassword))
        assertTrue(texts(activity.stage).contains("My Playlists"))
    }

    @Test
    fun contentUpdateRefreshesEverySectionByHandAndOnSchedule() {
        // Built through the controller rather than startActivity, so the test can pause and resume
        // this same activity later.
        val controller = Robolectric.buildActivity(NNActivity::class.java).setup()
        val activity = controller.get().signedIn()
        // A per-account preference key that holds the time of the last update attempt in
        // milliseconds.
        val attempt = "content_update_attempt_" + accountIdentity(activity.account!!)
        activity.startContentUpdate()
        val card = activity.window.decorView.findViewWithTag<ContentUpdateCard>("content-update-progress")
        assertEquals("Updating content…", card.heading.text.toString())
        activity.waitFor("the notice") { card.heading.text.toString() == "Content updated" }
        // The server's catalogs hold 7 live items, 5 vod and 2 series.
        assertEquals(listOf(7, 5, 2), listOf("live", "vod", "series").map { activity.catalogs[it]!!.size })
        // The live catalog is written as exactly one file whose name starts with live-.
        assertTrue(File(activity.filesDir, "live").list()!!.single().startsWith("live-"))

        // Seven hours later an automatic update runs when the app comes back, silently.
        activity.catalogs.clear()
        val past = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(7)
        // Backdating the attempt seven hours puts it outside the update interval, so the next
        // resume starts an update.
        activity.prefs.edit().putLong(attempt, past).commit()
        controller.pause().resume()
        // Three catalogs loaded and contentUpdateRun cleared together mean the update has
        // finished.
        activity.waitFor("the automatic update") { activity.catalogs.size == 3 && activity.contentUpdateRun == null }
        // A stamp later than the backdated one proves the resume recorded a new attempt.
        assertTrue(activity.prefs.getLong(attempt, 0) > past)
        assertEquals("Content updated", card.heading.text.toString())
        // Within the interval nothing starts.
        activity.catalogs.clear()
        controller.pause().resume()
        // Checked straight after resume with no wait: no run was started, because the stored
        // attempt is recent.
        assertNull(activity.contentUpdateRun)
    }

    @Test
    fun checkForUpdatesOffersANewerBuildFromThePanel() {
        @Suppress("UNCHECKED_CAST")
        val release = (server.data()["panel"] as MutableMap<String, Any?>)["app_update"] as MutableMap<String, Any?>
        // A version_code of 2 makes the panel offer a newer build; the value 1 used later draws no
        // offer.
        release["version_code"] = "2"
        val activity = Robolectric.buildActivity(NNActivity::class.java).setup().windowFocusChanged(true).get().signedIn() // a shown window has focus
        // The release fetched at start is offered once home shows.
        activity.waitFor("the offer on home") { dialogSays("App update available") }
        // Back dismisses the offer shown at start, so the manual check must raise a new dialog.
        dialog.press(KeyEvent.KEYCODE_BACK)

        activity.checkForAppUpdates()
        activity.waitFor("the offer") { dialogSays("App update available") }
        assertTrue(texts(dialog.window!!.decorView).containsAll(listOf("Build 2 is ready to download.", "Later", "Download and install")))
        // OK on the focused button leads to a dialog asking to allow app updates in Android
        // settings.
        dialog.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(texts(dialog.window!!.decorView).containsAll(listOf("Allow app updates", "Open Android settings")))

        release["version_code"] = "1"
        // Reset so the wait below matches only the toast from this check.
        ShadowToast.reset()
        activity.checkForAppUpdates()
        activity.waitFor("the answer") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("No updates available.", ShadowToast.getTextOfLatestToast())
        // With apkurl set and version_code still 1, this check reports the panel settings as
        // incomplete instead of no updates.
        release["apkurl"] = "http://127.0.0.1/app.apk"
        ShadowToast.reset()
        activity.checkForAppUpdates()
        activity.waitFor("the answer") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("The panel update settings are incomplete.", ShadowToast.getTextOfLatestToast())
    }
}
