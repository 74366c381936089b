/*
 * The sign-in form: a provider row that opens the provider picker, username and password fields
 * kept in draftUser and draftPassword, and a Sign in button that hands them to signInAndSave. Below
 * it: Refresh providers (reloads the panel config), My Playlists when saved entries exist, and the
 * preview (Demo Playlist). Also the brand logo the account screens show, and clearing the loaded
 * content when the playlist changes.
 */
package com.cyterix.easyplayer

import android.graphics.Color
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

fun NNActivity.showLogin() {
    scene("login", {
        when {
            savedAccounts.entries.isNotEmpty() -> showPlaylists()
            account != null || demo -> showHome()
            else -> finish()
        }
    }) { showLogin() }
    // The provider chosen before (Update login) stays selected; otherwise the first one is.
    if (providers.none { it.id == providerId }) providers.firstOrNull()?.let { providerId = it.id }
    val width = minOf(560, ui.dw - 80)
    val left = (ui.dw - width) / 2
    placeBrandLogo(ui.dw / 2 - 40, 28, 80)
    title(stage, "Sign in to your playlist", left, 116, width, 44, 28f, true).gravity = Gravity.CENTER

    val provider = place(stage, FrameLayout(this).apply {
        background = loginRow(accent)
        isFocusable = true
        isClickable = true
        contentDescription = "Provider"
    }, left, 176, width, 64)
    place(provider, NNIcon(this, "server", MaterialSurfaces.onSurfaceVariant), 14, 18, 28, 28)
    providerLabel = title(provider, providers.firstOrNull { it.id == providerId }?.let { "✓   " + it.name } ?: "No providers loaded", 56, 0, width - 68, 64, 22f)
    provider.setOnClickListener { showProviderPicker(provider) }

    val user = field(stage, "Username", "user", left, 256, width, 64, draftUser)
    changed(user) { draftUser = it }
    val password = field(stage, "Password", "lock", left, 336, width, 64, draftPassword)
    password.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    changed(password) { draftPassword = it }
    // The field rows light up while their text field has focus.
    listOf(user, password).forEach { (it.parent as ViewGroup).apply { background = loginRow(accent); setAddStatesFromChildren(true) } }

    val signIn = tile(stage, "Sign in", "play", left, 420, width, 64, primary = true) {
        val chosen = providers.firstOrNull { it.id == providerId }
        when {
            loginBusy -> Unit
            chosen == null -> message("No providers loaded. Refresh providers or complete panel setup.")
            draftUser.isBlank() || draftPassword.isEmpty() -> message("Enter your username and password.")
            else -> signInAndSave(chosen, draftUser, draftPassword)
        }
    }
    val actions = listOfNotNull(
        Triple("Refresh providers", "refresh") { refreshProviders() },
        if (savedAccounts.entries.isNotEmpty()) Triple("My Playlists", "list") { showPlaylists() } else null,
        Triple("Demo Playlist", "play") {
            demo = true
            account = null
            clearAccountData()
            showHome()
        },
    )
    val gap = 16
    val each = (width - gap * (actions.size - 1)) / actions.size
    val buttons = actions.mapIndexed { i, (text, glyph, action) ->
        tile(stage, text, glyph, left + i * (each + gap), 504, each, 56, action = action).apply { background = loginRow(accent) }
    }
    title(stage, "Your provider account is saved securely on this device.", left, 580, width, 30, 16f, false, Color.LTGRAY).gravity = Gravity.CENTER
    linkRows(listOf(listOf(provider), listOf(user), listOf(password), listOf(signIn), buttons))
    initialFocus(if (providers.isEmpty()) buttons.first() else if (draftUser.isBlank()) user else if (draftPassword.isEmpty()) password else signIn)
}

/** The app's logo at x, y in the stage, size wide and high. */
fun NNActivity.placeBrandLogo(x: Int, y: Int, size: Int): ImageView =
    place(stage, ImageView(this).apply { setImageResource(R.drawable.nn_brand_logo) }, x, y, size, size)

/** Forgets what was loaded for the previous playlist, so the next screens load the new one. */
fun NNActivity.clearAccountData() {
    catalogs.clear()
    categories.clear()
    homeCatalogChecked.clear()
    homeCatalogFailures.clear()
    guides.clear()
    chosenChannel = null
    liveCategory = ""
    guideBookmark = null
    resumeLivePreview = null
    multiChannels.clear()
}
