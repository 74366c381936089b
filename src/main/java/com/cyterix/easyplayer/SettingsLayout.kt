/*
 * Builds the settings screen: a sidebar of sections on the left and a scrolling column of rows on
 * the right, all placed on the activity's stage. showSettings creates the sidebar once, plus a
 * render lambda that rebuilds only the right column for settingsSection. Row clicks either write
 * SharedPreferences and call render again through refreshRow, or open a picker through choose. The
 * captured revision token and a render generation counter stop delayed callbacks from acting after
 * the screen or section has changed. settingsSection and settingsFocusKey live on the activity, so
 * reopening the screen returns to the same section and row.
 */
package com.cyterix.easyplayer

import android.graphics.Color
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView
import com.google.android.material.shape.MaterialShapeDrawable
import org.json.JSONObject
import java.io.File

/**
 * Shared dark rounded backdrop for the sidebar, the row group and the playlist card; only the
 * corner radius varies between callers.
 */
private fun settingsPanel(radius: Float): MaterialShapeDrawable = panel(Color.rgb(17, 23, 27), Color.rgb(42, 52, 59), radius, 1)

/**
 * Focused, selected and pressed all draw the same accent-tinted panel, so remote focus, the
 * current sidebar section and touch look alike. The empty state set is added last because a
 * StateListDrawable uses the first entry that matches, and an empty set matches every state.
 */
fun settingsRowBackground(accent: Int): StateListDrawable = StateListDrawable().apply {
    // Keeps the accent's RGB and sets alpha to 0x28 (40 of 255), e.g. accent 0xFF00A9FF gives
    // 0x2800A9FF; a new drawable is made for each state rather than shared.
    fun selected() = panel((accent and 0xffffff) or 0x28000000, accent, 12f, 2)
    addState(intArrayOf(android.R.attr.state_focused), selected())
    addState(intArrayOf(android.R.attr.state_selected), selected())
    addState(intArrayOf(android.R.attr.state_pressed), selected())
    addState(intArrayOf(), panel(Color.TRANSPARENT, Color.TRANSPARENT, 12f, 0))
}

/**
 * Every value here is rebuilt from scratch on each call, so showSettings doubles as the full
 * refresh used after an accent change and when returning from sub-screens.
 */
fun NNActivity.showSettings() {
    // The first lambda clears the remembered row key before going home, so the next visit starts
    // on the sidebar; the second re-enters this screen.
    scene("settings", { settingsFocusKey = null; showHome() }) { showSettings() }
    // token is compared against revision later to drop callbacks that finish after another screen
    // has been shown; right is the width of the content column that starts at x 376.
    val token = revision; val right = ui.dw - 408
    ui.waves.showBottom = false; ui.waves.invalidate()
    val top = stage.contentTopOffset
    val root = stage
    // Sidebar backdrop spanning x 8 to 346; its height follows the display height plus the stage's
    // top offset.
    place(root, View(this).apply { background = settingsPanel(22f) }, 8, 84, 338, ui.dh - 104 + top)
    title(root, "Settings", 30, 100, 296, 44, 28f, true)
    // Each Triple is section key, sidebar label and icon name; the three lists split from it below
    // stay index-aligned with the sidebar buttons.
    val entries = listOf(Triple("account", "Account & Playlists", "user"), Triple("playback", "Playback", "play"), Triple("appearance", "Appearance", "picture"), Triple("multiview", "Multiview", "multi"), Triple("remote", "Remote buttons", "list"), Triple("sports", "Sports", "sports"), Triple("about", "App", "info"))
        .filterNot { (it.first == "sports" && !sportsAvailable()) || (it.first == "multiview" && !multiviewVisible) }
    val sections = entries.map { it.first }; val labels = entries.map { it.second }; val icons = entries.map { it.third }
    // A saved section that is now filtered out, e.g. "multiview" while multiviewVisible is false,
    // falls back to "playback" so the indexOf lookups below never miss.
    if (settingsSection !in sections) settingsSection = "playback"
    val menu = mutableListOf<View>(); val body = FrameLayout(this)
    // body is the scroll view's only child with wrap-content height; render later sets its height
    // to the last row offset.
    val scrollView = ScrollView(this).apply { isFillViewport = false; addView(body, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)) }
    val scroll = place(root, scrollView, 376, 220, right, ui.dh - 262 + top)
    val header = title(root, "", 376, 106, right, 50, 36f, true)
    val summary = title(root, "", 376, 161, right, 38, 21f, false, MaterialSurfaces.onSurfaceVariant)
    val footer = title(root, "", 376, ui.dh - 37 + top, right, 30, 16f, false, MaterialSurfaces.onSurfaceVariant).apply {
        maxLines = 1; ellipsize = TextUtils.TruncateAt.END
    }
    // Looked up once per screen build; any failure leaves the version row blank instead of
    // throwing.
    val version = runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull().orEmpty()
    var activeRows = emptyList<View>()
    var renderGeneration = 0
    // Declared first and assigned afterwards so the lambda body can pass itself to toggle, choose
    // and refreshRow, which re-run it after a change.
    var render: () -> Unit = {}
    // Each run bumps the generation, clears the right column and scrolls to the top, then rebuilds
    // the current section's rows and rewires focus between them and the sidebar.
    render = {
        val generation = ++renderGeneration
        val focused = settingsFocusKey
        body.removeAllViews(); scroll.scrollTo(0, 0)
        val rows = mutableListOf<View>(); var y = 0; var groupTop = 0
        val container = place(body, FrameLayout(this@showSettings).apply { background = settingsPanel(18f) }, 0, 0, right, 1)
        header.text = labels[sections.indexOf(settingsSection)]
        fun row(key: String, label: String, value: String, checked: Boolean? = null, action: (() -> Unit)? = null) {
            // The playlist entry is a summary card above the grouped rows instead of a row.
            if (key == "playlist") {
                // 96 tall; groupTop 116 leaves a 20-pixel gap before the grouped rows, and the
                // container is pushed down by that margin.
                val card = place(body, FrameLayout(this@showSettings).apply { background = settingsPanel(18f) }, 0, 0, right, 96)
                // With an action the card opens it like a row and takes part in row focus.
                if (action != null) { card.tag = key; card.isFocusable = true; card.foreground = settingsRowBackground(accent); card.setOnClickListener { settingsFocusKey = key; action() }; rows += card }
                title(card, "CURRENT PLAYLIST", 22, 12, right - 44, 24, 15f, true, MaterialSurfaces.onSurfaceVariant)
                title(card, value, 22, 42, right - 44, 38, 28f, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
                // y counts in body coordinates while rows sit inside container, which is why row
                // positions below subtract groupTop.
                groupTop = 116; y = groupTop
                container.layoutParams = (container.layoutParams as FrameLayout.LayoutParams).apply { topMargin = groupTop }
                return
            }
            // A 1-pixel divider sits just above every row except the first in the group, e.g. with
            // groupTop 116 the second row's divider lands at 64 inside the container.
            if (y > groupTop) place(container, View(this@showSettings).apply { setBackgroundColor(Color.argb(65, 180, 185, 190)) }, 22, y - groupTop - 1, right - 44, 1)
            val frame = place(container, FrameLayout(this@showSettings).apply {
                tag = key; background = settingsRowBackground(accent)
                // Rows without an action are neither focusable nor clickable and are left out of
                // rows, so remote navigation skips them.
                isFocusable = action != null; isClickable = action != null; isFocusableInTouchMode = false
                descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                contentDescription = "$label: $value"
                // The key is remembered before the action runs so a later render or return to this
                // screen can refocus this row.
                if (action != null) setOnClickListener { settingsFocusKey = key; action() }
            }, 8, y - groupTop, right - 16, 64)
            val heading = title(frame, label, 22, 0, 405, 60, 21f, true)
            heading.maxLines = 1; heading.ellipsize = TextUtils.TruncateAt.END
            // Toggle rows show a switch instead of value text; the switch only mirrors checked,
            // and clicks are handled by the row frame.
            if (checked != null) place(frame, SettingsSwitch(this@showSettings, checked, this@showSettings.accent), right - 88, 14, 62, 32)
            else {
                // The value column is 36 pixels narrower on actionable rows to leave room for the
                // chevron drawn at right - 47.
                with(title(frame, value, 435, 0, right - 435 - (if (action == null) 23 else 59), 60, 18f, false, MaterialSurfaces.onSurfaceVariant)) {
                    gravity = Gravity.CENTER_VERTICAL or Gravity.END; maxLines = 2; ellipsize = TextUtils.TruncateAt.END
                }
                if (action != null) title(frame, "›", right - 47, 0, 28, 60, 34f).gravity = Gravity.CENTER
            }
            if (action != null) rows += frame
            // Rows are 64 tall with a 1-pixel gap; the container height is grown after every row
            // and never drops below 1.
            y += 65
            container.layoutParams = container.layoutParams.apply { height = (y - groupTop).coerceAtLeast(1) }
        }
        fun toggle(key: String, label: String, fallback: Boolean) {
            // value is captured at render time, so the click writes its inverse and must re-render
            // for the next click to see the new value.
            val value = prefs.getBoolean(key, fallback); row(key, label, if (value) "On" else "Off", value) { prefs.edit().putBoolean(key, !value).apply(); refreshRow(render) }
        }
        fun player(live: Boolean) {
            val key = if (live) "player_live" else "player_vod"
            val values = listOf("ExoPlayer (Built-in)", "VLC (External)", "MX Player (External)")
            // A missing or unknown stored id gives indexOf -1, clamped to 0, so it displays and
            // preselects ExoPlayer.
            val ids = listOf("exo", "vlc", "mx"); val current = ids.indexOf(prefs.getString(key, "exo")).coerceAtLeast(0)
            val label = if (live) "Live TV player" else "Movies & Series player"
            row(key, label, values[current]) { choose(token, render, label, values, current) { prefs.edit().putString(key, ids[it]).apply() } }
        }
        fun sportsPreference(prefix: String, key: String, label: String, values: List<String>) {
            // Preference keys join prefix and key, while the row key uses a fixed "sports_"
            // prefix; an unknown stored value falls back to the first entry.
            val current = values.indexOf(prefs.getString(prefix + key, "Any")).coerceAtLeast(0)
            row("sports_$key", label, values[current]) {
                choose(token, render, label, values, current) { prefs.edit().putString(prefix + key, values[it]).apply() }
            }
        }
        when (settingsSection) {
            "account" -> {
                summary.text = "Manage your playlists and keep content up to date."
                footer.text = "Automatic updates run while the app is active; overdue updates run on reopening."
                row("playlist", "Current playlist", if (demo) "Preview" else playlistLabel()) { showPlaylists(true) }
                row("category_visibility", "Category visibility", "Current playlist") { showCategoryVisibility() }
                row("account_details", "My Account", "Account details") { showAccount(true) }
                if (recordingEnabled) row("recordings", "Recordings", "Saved recordings") { showRecordings() }
                row("content_update", "Update Content", "Channels, movies, series and guide") { startContentUpdate() }
                // Only 12 preselects the second option; any other value maps to the 6-hour entry.
                val hours = ContentUpdateSchedule.hours(prefs.getInt("content_update_hours", 6))
                row("update_interval", "Update interval", "Every $hours hours") {
                    val options = listOf("Every 6 hours (default)", "Every 12 hours")
                    choose(token, render, "Content update interval", options, if (hours == 12) 1 else 0) {
                        prefs.edit().putInt("content_update_hours", if (it == 1) 12 else 6).apply()
                        // Runs after saving so the schedule check sees the new interval.
                        checkAutomaticContentUpdate()
                    }
                }
                // Switching preview content also clears account data before the section is
                // redrawn.
                if (demo) row("demo", "Preview playlist", if (demoLiveOnly) "Live TV only" else "All content") { demoLiveOnly = !demoLiveOnly; clearAccountData(); refreshRow(render) }
            }
            "multiview" -> {
                summary.text = "Choose your layout and video sizing."
                footer.text = "Audio automatically follows the focused populated pane."
                // Menu index is count - 2 and the choice is stored as index + 2, e.g. "3 screens"
                // is index 1 and stores 3.
                val count = prefs.getInt("multi_count", 2).coerceIn(2, 4)
                row("multi_count", "Number of screens", "$count screens") {
                    choose(token, render, "Multiview layout", listOf("2 screens", "3 screens", "4 screens"), count - 2) { prefs.edit().putInt("multi_count", it + 2).apply() }
                }
                // Stored as an index clamped to 0..2; the default 1 shows "Fit".
                val pictureIndex = prefs.getInt("multi_picture_sizing_v1", 1).coerceIn(0, 2)
                row("multi_picture", "Picture sizing", listOf("Fill", "Fit", "Zoom / crop")[pictureIndex]) {
                    choose(token, render, "Multiview picture sizing", listOf("Fill screen (stretch, no cropping)", "Fit (original proportions)", "Zoom / crop"), pictureIndex) { prefs.edit().putInt("multi_picture_sizing_v1", it).apply() }
                }
                row("multi_audio", "Audio", "Follows the focused pane")
            }
            "remote" -> {
                summary.text = "Choose shortcuts for watching Live TV."
                footer.text = "Arrow shortcuts apply while player controls are hidden."
                remoteButtons.forEach { (key, label, default) ->
                    val current = remoteActions.indexOf(remoteAction(key, default))
                    row("remote_$key", label, remoteActionNames[current]) {
                        choose(token, render, label, remoteActionNames, current) { prefs.edit().putString("remote_$key", remoteActions[it]).apply() }
                    }
                }
                // Listed after the button rows; the reset row clears this key as well.
                toggle("remote_hold_back", "Hold Back for fullscreen", true)
                row("remote_reset", "Reset remote buttons", "Restore defaults") {
                    val edit = prefs.edit()
                    // All removals go into one editor and are committed with a single apply, then
                    // the section is redrawn so each row shows its default.
                    remoteButtons.forEach { edit.remove("remote_${it.first}") }; edit.remove("remote_hold_back").apply()
                    refreshRow(render)
                }
            }
            "sports" -> {
                summary.text = "Choose your leagues, scores and viewing options."
                footer.text = ""
                // Every sports preference key below is built from this prefix.
                val prefix = sportsPreferencePrefix()
                toggle("${prefix}show_on_home", "Show Sports on Home", true)
                row("sports_leagues", "Followed leagues", "${followedSportsLeagues().size} selected") { showSportsLeagues { showSettings() } }
                row("sports_teams", "My Teams", "${mySportsTeams().size} followed") { showSportsTeams({ showSettings() }) }
                val refresh = sportsRefreshSeconds()
                row("sports_refresh", "Live score refresh", if (refresh == 0) "Off" else "Every $refresh seconds") {
                    val values = sportsRefreshChoices.map { if (it == 0) "Off" else "Every $it seconds" }
                    choose(token, render, "Live score refresh", values, sportsRefreshChoices.indexOf(refresh)) {
                        prefs.edit().putInt("${prefix}refresh", sportsRefreshChoices[it]).apply()
                    }
                }
                toggle("${prefix}hide_scores", "Hide scores", false)
                toggle("${prefix}player_score", "Match score in player controls", true)
                toggle("${prefix}remember_filters", "Remember scoreboard filters", false)
                toggle("${prefix}network_matches", "Suggest listed networks", true)
                toggle("${prefix}guide_matches_only", "Only guide-matched channels", false)
                // A stored index outside the choices is clamped into range before display and
                // preselection.
                val quality = prefs.getInt("${prefix}quality", 0).coerceIn(SportsChannelQuality.choices.indices)
                row("sports_quality", "Minimum channel quality", SportsChannelQuality.choices[quality]) {
                    choose(token, render, "Minimum channel quality", SportsChannelQuality.choices, quality) { prefs.edit().putInt("${prefix}quality", it).apply() }
                }
                sportsPreference(prefix, "language", "Preferred channel language", SportsChannelTags.languages)
                sportsPreference(prefix, "country", "Preferred channel country", SportsChannelTags.countries)
                toggle("${prefix}strict_tags", "Require language and country matches", false)
                // A league counts as remembered when its prefixed key exists; picking one in the
                // menu removes just that key.
                val remembered = SportsLeagues.all.filter { prefs.contains("${prefix}remembered_${it.id}") }
                row("sports_remembered", "Remembered channels", "${remembered.size} leagues") {
                    if (remembered.isEmpty()) message("Hold OK on a Sports channel to remember it for that league.")
                    else showChoiceMenu("Forget a remembered channel", remembered.map { it.name }) {
                        prefs.edit().remove("${prefix}remembered_${remembered[it].id}").apply(); refreshRow(render)
                    }
                }
                row("sports_source", "Scores and schedules", "TheSportsDB")
                row("sports_open", "Open Sports", "Scores and schedules") { showSports() }
            }
            "appearance" -> {
                summary.text = "Adjust the look and readability of your player."
                footer.text = "Theme accent colors the background glow, focus fill and outlines."
                val colors = listOf(Color.rgb(0, 169, 255), Color.rgb(82, 219, 200), Color.rgb(197, 168, 255), Color.rgb(255, 190, 92))
                val labels = listOf("Blue", "Mint", "Lavender", "Amber", "Use panel default")
                // No stored accent selects entry 4, "Use panel default"; a stored colour not among
                // the four presets shows as Blue.
                val current = if (prefs.contains("local_accent")) colors.indexOf(prefs.getInt("local_accent", accent)).coerceAtLeast(0) else 4
                row("accent", "Theme accent", labels[current]) {
                    showChoiceMenu("Theme accent", labels, current) {
                        // Entry 4 removes the override; any other entry stores that preset colour.
                        if (it == 4) prefs.edit().remove("local_accent").apply() else prefs.edit().putInt("local_accent", colors[it]).apply()
                        // Reapplies the saved config, or an empty JSONObject if it fails to parse,
                        // so the accent change takes effect.
                        applyConfig(runCatching { JSONObject(prefs.getString("config", "{}")!!) }.getOrDefault(JSONObject()))
                        // The whole screen is rebuilt rather than just render, because the
                        // sidebar's row backgrounds were built with the previous accent.
                        showSettings()
                    }
                }
                GuideTextSize.entries.forEach { field ->
                    val value = guideTextChoice(field)
                    row(field.preference, field.label, GuideTextSize.choices[value]) { choose(token, render, field.label, GuideTextSize.choices, value) { prefs.edit().putInt(field.preference, it).apply() } }
                }
                toggle("large_text", "Larger list text", false)
            }
            "playback" -> {
                summary.text = "Choose how your channels and videos play."
                footer.text = "Buffer and reconnect settings apply to the built-in player."
                player(true); player(false)
                val hls = prefs.getBoolean("hls", false); row("hls", "Live stream format", if (hls) "HLS" else "MPEG-TS") { choose(token, render, "Live stream format", listOf("MPEG-TS", "HLS"), if (hls) 1 else 0) { prefs.edit().putBoolean("hls", it == 1).apply() } }
                row("picture", "Default picture sizing", listOf("Fill", "Fit", "Zoom / crop")[pictureSizingIndex()]) {
                    choose(token, render, "Default picture sizing", listOf("Fill screen (stretch, no cropping)", "Fit (original proportions)", "Zoom / crop"), pictureSizingIndex()) { prefs.edit().putInt("picture_sizing_v1", it).apply() }
                }
                // 0 stands for Auto in both the label and the choice list.
                val buffer = PlayerTuning.bufferSeconds(prefs.getInt("stream_buffer_seconds", 0))
                row("stream_buffer", "Stream buffer", if (buffer == 0) "Auto" else "${buffer}s") {
                    choose(token, render, "Stream buffer", listOf("Auto (default)", "30s", "60s", "120s", "300s"), PlayerTuning.bufferChoices.indexOf(buffer)) { prefs.edit().putInt("stream_buffer_seconds", PlayerTuning.bufferChoices[it]).apply() }
                }
                // The reconnect row and the three toggles at the end of this section appear only
                // when panelPlayback is null.
                if (panelPlayback == null) {
                    val reconnect = reconnectAttempts()
                    row("reconnect", "Reconnect attempts", if (reconnect == 0) "Off" else "${reconnect}x") {
                        choose(token, render, "Reconnect attempts", listOf("Off", "1x", "2x", "3x (default)", "5x", "10x"), PlayerTuning.reconnectChoices.indexOf(reconnect)) { prefs.edit().putInt("reconnect_attempts", PlayerTuning.reconnectChoices[it]).apply() }
                    }
                }
                val providerTime = prefs.getBoolean("catchup_server_time", false)
                row("catchup_time", "Catch-up timezone", if (providerTime) "Provider time" else "UTC (default)") { choose(token, render, "Catch-up timezone", listOf("UTC (default)", "Provider time"), if (providerTime) 1 else 0) { prefs.edit().putBoolean("catchup_server_time", it == 1).apply() } }
                if (panelPlayback == null) { toggle("show_all_channels", "Show All Channels", false); toggle("show_live_history", "Show History", true); toggle("captions", "Captions by default", false) }
            }
            "about" -> {
                summary.text = "App information and maintenance."; footer.text = ""
                row("version", "App version", version)
                row("check_app_updates", "Check for updates", "") { checkForAppUpdates() }
                row("error_log", "Error log", "View errors and crash reports") { showErrorLog() }
                row("detailed_log", "Detailed logging", if (ErrorLog.detailed) "On" else "Off") { ErrorLog.detailed = !ErrorLog.detailed; refreshRow(render) }
                // Clears the artwork loader, the network guide cache, every file under cacheDir (a
                // null listing is skipped) and the in-memory guides before showing the notice.
                row("cache", "Clear temporary cache", "Artwork and programme guide") { artworkLoader.clearCache(); net.clearGuideCache(); cacheDir.listFiles()?.forEach(File::deleteRecursively); guides.clear(); showContentUpdateNotice("Temporary cache cleared") }
            }
        }
        body.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, y.coerceAtLeast(1))
        activeRows = rows
        val restore = rows.find { it.tag == focused } ?: menu[sections.indexOf(settingsSection)]; setPreferredFocus(restore)
        menu.forEachIndexed { index, sidebar -> sidebar.isSelected = index == sections.indexOf(settingsSection); sidebar.nextFocusRightId = rows.firstOrNull()?.id ?: sidebar.id }
        rows.forEachIndexed { index, row -> row.nextFocusLeftId = menu[sections.indexOf(settingsSection)].id; row.nextFocusRightId = row.id
            // Up and down stop at the ends by pointing at the row itself; moving forward from the
            // last row returns to the sidebar.
            row.nextFocusUpId = rows.getOrNull(index - 1)?.id ?: row.id; row.nextFocusDownId = rows.getOrNull(index + 1)?.id ?: row.id; row.nextFocusForwardId = (rows.getOrNull(index + 1) ?: menu[sections.indexOf(settingsSection)]).id }
        // Only restore focus if no newer render or screen change happened in the meantime.
        if (focused != null) body.post { if (revision == token && renderGeneration == generation) rows.find { it.tag == focused }?.requestFocus() }
    }
    // The sidebar is built once per showSettings and only its selection changes; buttons step down
    // 70 pixels, e.g. index 2 sits at y 306.
    labels.forEachIndexed { index, name ->
        val button = FrameLayout(this).apply {
            background = settingsRowBackground(accent)
            isFocusable = true
            isClickable = true
            isFocusableInTouchMode = false
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            contentDescription = name
        }
        place(root, button, 20, 166 + index * 70, 314, 62).also { entry ->
            place(entry, NNIcon(this@showSettings, icons[index]), 18, 16, 30, 30)
            title(entry, name, 69, 0, 235, 62, 22f, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
            // Focusing a sidebar entry previews that section without moving focus; it redraws only
            // when the section actually changes, so moving up and down over the current entry does
            // no work.
            entry.setOnFocusChangeListener { _, focused ->
                if (focused) {
                    settingsFocusKey = null
                    if (settingsSection != sections[index]) {
                        settingsSection = sections[index]
                        render()
                    }
                }
            }
            // A click always redraws and then moves focus into the first actionable row, using
            // activeRows set by that render.
            entry.setOnClickListener {
                settingsFocusKey = null
                settingsSection = sections[index]
                render()
                activeRows.firstOrNull()?.requestFocus()
            }
            menu += entry
        }
    }
    // Up and down wrap to the entry itself at each end, and left points at itself, so focus cannot
    // leave the sidebar that way.
    menu.forEachIndexed { i, view -> view.nextFocusUpId = menu.getOrNull(i - 1)?.id ?: view.id; view.nextFocusDownId = menu.getOrNull(i + 1)?.id ?: view.id; view.nextFocusLeftId = view.id }
    // The first render has to run after the sidebar is built, because render indexes menu by
    // section.
    render()
    // Coming back from a sub-screen, the remembered row key puts focus on that row; otherwise
    // focus starts on the current sidebar entry.
    initialFocus(activeRows.find { it.tag == settingsFocusKey } ?: menu[sections.indexOf(settingsSection)])
}

/**
 * A row refresh redraws the whole current section.
 */
private fun refreshRow(render: () -> Unit) = render()

private fun NNActivity.choose(token: Int, render: () -> Unit, title: String, values: List<String>, selected: Int, apply: (Int) -> Unit) {
    // A selection only counts if no other screen has been shown since the menu opened and settings
    // is still the current screen; otherwise it is dropped without saving or redrawing.
    showChoiceMenu(title, values, selected) { if (revision == token && screen == "settings") { apply(it); refreshRow(render) } }
}
