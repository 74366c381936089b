/*
 * Manages the saved provider accounts behind the playlist screens: restoring them at start-up,
 * signing in and saving, renaming, removing, signing out, and listing them. Every background step
 * first takes a fresh value of accountRequest and runs on accountIO. Its result is applied on the
 * UI thread only if the activity still exists and the counter has not moved on, so a later request
 * or a Cancel silently drops older results. savedAccounts holds the latest snapshot returned by
 * accountStore, and the list screen is built from it.
 */
package com.cyterix.easyplayer

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.FrameLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Demo mode gets a fixed label and no account gives an empty string. Otherwise the saved entry
 * whose id matches the account's identity supplies the label, falling back to the provider's name
 * when the account is not saved.
 */
internal fun NNActivity.playlistLabel(): String {
    if (demo) return "Demo Playlist"
    val current = account ?: return ""
    val accountId = accountIdentity(current)
    return savedAccounts.entries.firstOrNull { it.id == accountId }?.label ?: current.provider.name
}

internal fun NNActivity.accountWait(text: String, cancellable: Boolean = true, cancel: () -> Unit) {
    // This first lambda does the same work as the Cancel button, so both exits drop pending work
    // in the same way. The trailing lambda rebuilds this wait screen with the same arguments.
    scene("account_wait", {
        if (cancellable) {
            // Bumping the request makes any pending account work ignore its result.
            accountRequest++
            loginBusy = false
            cancel()
        }
    }) { accountWait(text, cancellable, cancel) }
    // A 104-wide logo at dw/2 - 52 is centred; with dw = 1280 it starts at x = 588.
    placeBrandLogo(ui.dw / 2 - 52, 135, 104)
    title(stage, text, 40, 280, ui.dw - 80, 85, 27f, true).gravity = Gravity.CENTER
    if (cancellable) {
        // (dw - 260) / 2 centres the 260-wide button; with dw = 1280 it starts at x = 510.
        val cancelButton = tile(stage, "Cancel", "back", (ui.dw - 260) / 2, 400, 260, 65) {
            accountRequest++
            loginBusy = false
            cancel()
        }
        initialFocus(cancelButton)
    }
}

internal fun NNActivity.restoreAccounts() {
    // The request number is taken before the wait screen appears, so pressing Cancel makes the
    // check on the UI thread fail.
    val request = ++accountRequest
    accountWait("Opening your playlists…") { showLogin() }
    accountIO.execute {
        try {
            val snapshot = accountStore.load()
            runOnUiThread {
                if (isDestroyed || accountRequest != request) return@runOnUiThread
                savedAccounts = snapshot
                // An active entry is signed in again with fromSaved = true, so a failure lands on
                // the playlist list rather than the login form. Entries with no active one show
                // the list, and an empty store shows login.
                val active = snapshot.entries.firstOrNull { it.id == snapshot.activeId }
                if (active != null) {
                    signInAndSave(active.account.provider, active.account.username, active.account.password, true)
                } else if (snapshot.entries.isNotEmpty()) {
                    showPlaylists()
                } else {
                    showLogin()
                }
            }
        } catch (_: Exception) {
            runOnUiThread {
                if (isDestroyed || accountRequest != request) return@runOnUiThread
                showLogin()
                message("Saved playlists could not be opened on this device. Your saved file has been kept. You can sign in again to watch.")
            }
        }
    }
}

internal fun NNActivity.signInAndSave(provider: Provider, user: String, password: String, fromSaved: Boolean = false) {
    val request = ++accountRequest
    // loginBusy stays true until the success or failure branch clears it, or until a cancel or
    // showPlaylists resets it.
    loginBusy = true
    accountWait("Signing in to ${provider.name}…") { if (fromSaved) showPlaylists() else showLogin() }
    accountIO.execute {
        try {
            // The network login runs off the UI thread. Any exception it throws goes to the catch
            // below, not to the save step.
            val authenticated = net.login(provider, user, password)
            runOnUiThread {
                if (isDestroyed || accountRequest != request) return@runOnUiThread
                // Once login has succeeded, this wait screen cannot be cancelled, so the user
                // cannot abandon the save halfway. It reuses the same request number, so a newer
                // request started elsewhere still makes this result stale.
                accountWait("Opening playlist…", cancellable = false) { showPlaylists() }
                accountIO.execute {
                    // runCatching keeps a storage failure from undoing the sign-in. The user is
                    // still signed in and only sees the warning below.
                    val saveResult = runCatching { accountStore.upsert(authenticated) }
                    runOnUiThread {
                        if (isDestroyed || accountRequest != request) return@runOnUiThread
                        loginBusy = false
                        demo = false
                        account = authenticated
                        draftPassword = ""
                        // Cached data from the previous account is cleared after the new account
                        // is set and before home is shown.
                        clearAccountData()
                        // savedAccounts changes only when the save succeeded. A failed save keeps
                        // the previous snapshot.
                        saveResult.getOrNull()?.let { savedAccounts = it }
                        showHome()
                        checkAutomaticContentUpdate()
                        appUpdates.offerOnHome()
                        if (saveResult.isFailure)
                            message("You're signed in, but this device couldn't save the playlist securely. You may need to sign in again after closing the app. Retry saving from My Account.")
                    }
                }
            }
        } catch (error: Exception) {
            runOnUiThread {
                if (isDestroyed || accountRequest != request) return@runOnUiThread
                loginBusy = false
                // fromSaved decides whether the user returns to the playlist list or the login
                // form.
                if (fromSaved) showPlaylists() else showLogin()
                showLoginFailure(error)
            }
        }
    }
}

/**
 * work() runs on the background thread and must return the store's new snapshot.
 */
internal fun NNActivity.editAccounts(work: () -> AccountSnapshot, done: () -> Unit = { showPlaylists() }) {
    val request = ++accountRequest
    accountWait("Saving playlist changes…", cancellable = false) { showPlaylists() }
    accountIO.execute {
        try {
            val snapshot = work()
            runOnUiThread {
                // The snapshot is applied even when the request is stale, because the store has
                // already changed. Only done() depends on the request still being current.
                if (isDestroyed) return@runOnUiThread
                savedAccounts = snapshot
                if (accountRequest == request) done()
            }
        } catch (_: Exception) {
            runOnUiThread {
                if (isDestroyed || accountRequest != request) return@runOnUiThread
                showPlaylists()
                message("The playlist changes could not be saved securely. Please try again.")
            }
        }
    }
}

internal fun NNActivity.showPlaylists(returnToSettings: Boolean = false) {
    // Bumping the counter here drops any pending sign-in or restore, so opening this screen also
    // acts as a cancel.
    accountRequest++
    loginBusy = false
    scene("playlists", {
        // Back goes to settings when this screen was opened from there, to home when a session or
        // demo is active, and otherwise closes the activity.
        when {
            returnToSettings -> showSettings()
            account != null || demo -> showHome()
            else -> finish()
        }
    }) { showPlaylists(returnToSettings) }
    title(stage, "My Playlists", 24, 88, ui.dw - 350, 44, 30f, true)
    val addPlaylist = tile(stage, "Add Playlist", "user", ui.dw - 294, 88, 270, 56) {
        draftUser = ""
        draftPassword = ""
        showLogin()
    }
    addPlaylist.background = loginRow(accent)
    // Sign out keeps the saved playlists; it is offered while a playlist or the preview is open.
    val signOut = if (account != null || demo) tile(stage, "Sign out", "back", ui.dw - 484, 88, 176, 56) { signOutSaved() } else null
    signOut?.background = loginRow(accent)
    title(
        stage,
        "Your saved provider accounts",
        24,
        140,
        ui.dw - 48,
        30,
        17f,
        false,
        Color.LTGRAY
    )

    // In demo mode activeId is null, so no row is marked as current.
    val activeId = if (demo) null else account?.let(::accountIdentity)
    // The entries are captured once. The adapter and listeners index this list, so later changes
    // to savedAccounts appear only when the screen is rebuilt.
    val saved = savedAccounts.entries
    val playlists = list(stage, 24, 190, ui.dw - 48, ui.dh - 270)
    // With item focus off, each row takes D-pad focus as a whole and the selector draws over it.
    playlists.itemsCanFocus = false
    playlists.divider = ColorDrawable(Color.TRANSPARENT)
    playlists.dividerHeight = 10
    playlists.selector = focusBackground(accent, false, 14f, 0)
    playlists.isDrawSelectorOnTop = true
    playlists.adapter = object : BaseAdapter() {
        override fun getCount() = saved.size
        override fun getItem(position: Int) = saved[position]
        override fun getItemId(position: Int) = position.toLong()
        // The recycled view is ignored, so a new row is built for every call.
        override fun getView(position: Int, recycled: View?, parent: ViewGroup?): View {
            val item = saved[position]
            return FrameLayout(this@showPlaylists).apply {
                layoutParams = AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    104
                )
                background = panel(
                    Color.rgb(17, 23, 27),
                    if (item.id == activeId) accent else Color.rgb(42, 52, 59),
                    14f,
                    1
                )
                contentDescription = "${item.label}, ${item.account.username}" +
                    (if (item.id == activeId) ", current playlist" else "") +
                    ". Press OK to switch; hold OK for options."
                place(
                    NNIcon(this@showPlaylists, "user", if (item.id == activeId) accent else Color.WHITE),
                    14,
                    21,
                    48,
                    48
                )
                // The landscape width of dw - 300 leaves room for the "Current" badge placed at dw
                // - 190.
                title(this, item.label, 84, 10, ui.dw - if (ui.portrait) 175 else 300, 36, 27f, true).apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                }
                title(
                    this,
                    "${item.account.provider.name}  ·  ${item.account.username}",
                    84,
                    54,
                    ui.dw - 250,
                    32,
                    18f,
                    false,
                    Color.LTGRAY
                ).apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                }
                if (item.id == activeId)
                    title(
                        this,
                        "Current",
                        if (ui.portrait) 340 else ui.dw - 190,
                        15,
                        100,
                        30,
                        18f,
                        true,
                        accent
                    ).gravity = Gravity.END
            }
        }
    }
    // Choosing the current playlist just returns home without signing in again. Any other playlist
    // signs in with its stored credentials, and a failure comes back here.
    playlists.setOnItemClickListener { _, _, position, _ ->
        val item = saved[position]
        if (item.id == activeId) showHome()
        else signInAndSave(item.account.provider, item.account.username, item.account.password, true)
    }
    playlists.setOnItemLongClickListener { _, _, position, _ ->
        playlistOptions(saved[position])
        // Returning true consumes the long press, so the click handler does not also fire.
        true
    }
    // These links let the D-pad move between the Add button and the list.
    playlists.nextFocusUpId = addPlaylist.id
    addPlaylist.nextFocusDownId = playlists.id
    signOut?.nextFocusDownId = playlists.id
    if (saved.isEmpty()) {
        val emptyMessage = if (demo)
            "Preview mode does not save provider accounts.\nChoose Add Playlist to sign in with a real account."
        else
            "No saved playlists yet.\nAdd your provider account to save it on this device."
        title(stage, emptyMessage, 32, 215, ui.dw - 64, 140, 23f)
    }
    title(
        stage,
        "Select a playlist to switch. Hold OK or long press for options.",
        24,
        ui.dh - 65,
        ui.dw - 48,
        40,
        if (ui.portrait) 17f else 20f,
        false,
        Color.LTGRAY
    )
    // An empty list has nothing to focus, so focus starts on Add Playlist.
    initialFocus(if (saved.isEmpty()) addPlaylist else playlists)
}

internal fun NNActivity.playlistOptions(item: SavedLogin) {
    // The order of these options matches the index branches below.
    val options = listOf("Switch to playlist", "Rename playlist", "Update login", "Remove saved playlist")
    showChoiceMenu(item.label, options) { selected ->
        when (selected) {
            0 -> signInAndSave(item.account.provider, item.account.username, item.account.password, true)
            1 -> {
                val field = EditText(this).apply {
                    setText(item.label)
                    setSingleLine(true)
                }
                MaterialAlertDialogBuilder(this)
                    .setBackground(panel(Color.rgb(17, 23, 27), Color.rgb(51, 62, 69), 20f, 1))
                    .setTitle("Playlist name")
                    .setView(field)
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Save") { _, _ ->
                        val name = field.text.toString().trim()
                        // The name is trimmed first, so "   " is rejected, and 1 to 100 characters
                        // are accepted.
                        if (name.isNotBlank() && name.length <= 100)
                            editAccounts({ accountStore.rename(item.id, name) })
                        else message("Enter a name up to 100 characters.")
                    }
                    .show()
            }
            2 -> {
                // The provider is added if it is missing, so the login form can select it by id.
                // The password is cleared so it must be entered again.
                if (providers.none { it.id == item.account.provider.id }) providers = providers + item.account.provider
                providerId = item.account.provider.id
                draftUser = item.account.username
                draftPassword = ""
                showLogin()
            }
            3 -> showAppDialog(
                "Remove playlist?",
                "Remove ${item.label} from saved playlists on this device?",
                "Remove",
                {
                    // If the removed entry is the signed-in account, matched by identity, the
                    // session and its cached data are cleared before the list is rebuilt.
                    editAccounts({ accountStore.remove(item.id) }) {
                        if (account?.let(::accountIdentity) == item.id) {
                            account = null
                            demo = false
                            clearAccountData()
                        }
                        showPlaylists()
                    }
                },
                "Cancel"
            )
            else -> Unit
        }
    }
}

internal fun NNActivity.signOutSaved() {
    // After sign-out, the login form opens when no saved entries remain; otherwise the list opens.
    // This step is skipped if a newer request has taken over.
    editAccounts({ accountStore.signOut() }) {
        account = null
        demo = false
        draftUser = ""
        draftPassword = ""
        clearAccountData()
        if (savedAccounts.entries.isEmpty()) showLogin() else showPlaylists()
    }
}
