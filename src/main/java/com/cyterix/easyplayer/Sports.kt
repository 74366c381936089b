/*
 * Builds the TV sports screens: a scoreboard of followed leagues for yesterday, today or tomorrow,
 * and a list of playlist channels that may carry a chosen game. A SportsBoard holds the filter
 * state and caches one ScoreFeed per local day key. Each filter change mutates the board and
 * redraws the whole scoreboard by calling showSportsBoard again. Fetched events are grouped by
 * state into horizontal rows that share focus navigation with the chip bar. Picking a game matches
 * the playlist's live channels against it and plays the chosen one fullscreen. Callbacks compare
 * the captured revision token with the current revision so that work from an abandoned screen is
 * skipped.
 */
package com.cyterix.easyplayer

import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Refresh intervals in seconds that a stored setting may take; 0 turns off the periodic timer in
 * showSportsBoard.
 */
val sportsRefreshChoices = listOf(0, 120, 300)
/**
 * Indexed by board.day + 1, so day offsets -1, 0 and 1 map to indexes 0, 1 and 2.
 */
private val days = listOf("Yesterday", "Today", "Tomorrow")
/**
 * Every sports preference key starts with this, so the settings are stored separately for each
 * key() value.
 */
fun NNActivity.sportsPreferencePrefix(): String = "sports_${key()}_"
/**
 * Falls back to 120 when the stored value is not one of sportsRefreshChoices; a stored 60, for
 * example, reads as 120.
 */
fun NNActivity.sportsRefreshSeconds(): Int = prefs.getInt(sportsPreferencePrefix() + "refresh", 120)
    .takeIf { it in sportsRefreshChoices } ?: 120
/**
 * Results keep the order of SportsLeagues.all, not the order of the stored set, and stored ids
 * that match no league are dropped.
 */
fun NNActivity.followedSportsLeagues(): List<SportsLeague> {
    val followed = prefs.getStringSet(sportsPreferencePrefix() + "leagues", SportsLeagues.defaults) ?: SportsLeagues.defaults
    return SportsLeagues.all.filter { it.id in followed }
}
fun NNActivity.showSportsLeagues(returnTo: () -> Unit) = showLeaguePicker(returnTo)

/**
 * Known detail codes match case-insensitively, so "ft" also gives "Final"; any other non-blank
 * detail passes through unchanged, and a blank one falls back to the state's label.
 */
internal fun SportsEvent.phase(): String = when (detail.uppercase(Locale.ROOT)) {
    "FT", "FINISHED", "FINAL" -> "Final"
    "HT" -> "Halftime"
    "NS", "SCHEDULED", "NOT STARTED" -> "Upcoming"
    else -> detail.ifBlank { state.label }
}

/**
 * Formats the local date shifted by offset days; these strings key board.feeds and are compared
 * with feed dates that have their dashes removed.
 */
private fun dayKey(offset: Int): String =
    SimpleDateFormat("yyyyMMdd", Locale.US).format(
        Calendar.getInstance().apply { add(Calendar.DATE, offset) }.time,
    )

/**
 * The saved league is looked up among the followed leagues only, so a league that is no longer
 * followed restores as no league filter.
 */
fun NNActivity.showSports() {
    val prefix = sportsPreferencePrefix()
    val board = SportsBoard().apply {
        if (prefs.getBoolean(prefix + "remember_filters", false)) {
            league = followedSportsLeagues().firstOrNull { it.id == prefs.getString(prefix + "board_league", "") }
            myTeams = prefs.getBoolean(prefix + "board_my_teams", false)
        }
    }
    showSportsBoard(board)
}

/**
 * Rebuilds the scoreboard for the board's current filters; chip actions, date choices and
 * returning from the channel list all call it again with the same board, so the cached feeds
 * survive.
 */
private fun NNActivity.showSportsBoard(board: SportsBoard) {
    if (!sportsAvailable()) return showHome()
    scene("sports", { showHome() }) { showSportsBoard(board) }
    // Later callbacks compare this value with revision and do nothing once another screen has
    // replaced this one.
    val token = revision
    val leagues = followedSportsLeagues()
    val preview = demo
    if (board.league != null && board.league !in leagues) board.league = null
    val allTeams = mySportsTeams()
    val favoriteIds = allTeams.map { it.id }.toSet()
    // Followed teams whose ids start with "tsdb/" are matched by id only; for the others,
    // normalized names also count, because feed team ids may differ.
    val favorites = allTeams.asSequence().filterNot { it.id.startsWith("tsdb/") }
        .map { SearchPolicy.normalize(it.name) }.toSet()
    val prefix = sportsPreferencePrefix()
    val hideScores = prefs.getBoolean(prefix + "hide_scores", false)
    val localTimeFormat = android.text.format.DateFormat.getTimeFormat(this)
    // Saved on every redraw, so the next showSports restores the most recent filter.
    if (prefs.getBoolean(prefix + "remember_filters", false)) prefs.edit()
        .putString(prefix + "board_league", board.league?.id ?: "")
        .putBoolean(prefix + "board_my_teams", board.myTeams).apply()
    val refreshSeconds = sportsRefreshSeconds()
    val day = dayKey(board.day)
    // Either the one chosen league or every followed league; when this is empty, load never
    // fetches.
    val selectedLeagues = (board.league?.let { listOf(it) } ?: leagues).toSet()
    val chips = place(stage, HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false },
        24, 98, ui.dw - 48, 48)
    val chipContent = FrameLayout(this).also { chips.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT)) }
    val filters = mutableListOf<View>()
    var x = 0
    // Lays chips left to right with a 10-pixel gap. Chips enter filters in creation order, so
    // index 1 is always the "My sports" chip.
    fun addChip(text: String, width: Int, selected: Boolean, action: () -> Unit) {
        tile(chipContent, text, "none", x, 0, width, 44, action = action).apply {
            background = glassRow(accent, false, 18f)
            isSelected = selected
            filters.add(this)
        }
        x += width + 10
    }
    // The date chip never shows as selected. A menu index converts back to an offset, so picking
    // index 2 ("Tomorrow") sets day to 1.
    addChip(days[board.day + 1], 146, false) {
        showChoiceMenu("Scoreboard date", days, board.day + 1) { index ->
            board.day = index - 1
            board.selected = null
            showSportsBoard(board)
        }
    }
    addChip("My sports", 205, board.league == null && !board.myTeams) {
        board.league = null
        board.myTeams = false
        board.selected = null
        showSportsBoard(board)
    }
    // Toggling keeps board.league, so My Teams can narrow a single league. The league chip then
    // appears unselected.
    addChip("My Teams", 205, board.myTeams) {
        board.myTeams = !board.myTeams
        board.selected = null
        showSportsBoard(board)
    }
    // The width grows with the name: "NBA" gives 3 × 11 + 42 = 75, which is raised to 96. A
    // 20-character name gives 262, which is capped at 230.
    leagues.forEach { league ->
        addChip(league.name, (league.name.length * 11 + 42).coerceIn(96, 230),
            board.league == league && !board.myTeams) {
            board.league = league
            board.myTeams = false
            board.selected = null
            showSportsBoard(board)
        }
    }
    // Declared before the refresh icon so that its click handler can reach the lambda assigned
    // further down.
    var load: (Boolean) -> Unit = {}
    filters.add(icon(chipContent, "refresh", x, 0, 44, "Refresh scores") { load(true) })
    // The last chip already added its 10-pixel gap to x, so x + 44 leaves room for the refresh
    // icon.
    chipContent.layoutParams = FrameLayout.LayoutParams(x + 44, 48)
    val scroller = place(stage, ScrollView(this).apply { isVerticalScrollBarEnabled = false },
        24, 160, ui.dw - 48, ui.dh - 250 + stage.contentTopOffset)
    val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    scroller.addView(content, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
    val statusView = title(stage, "", 24, ui.dh - 76 + stage.contentTopOffset,
        ui.dw - 48, 30, 18f, false, MaterialSurfaces.onSurfaceVariant)
        .apply { gravity = Gravity.CENTER }
    title(stage, "Select a game to find channels", 24, ui.dh - 40 + stage.contentTopOffset,
        ui.dw - 48, 28, 19f, false, MaterialSurfaces.onSurfaceVariant).gravity = Gravity.CENTER
    // Holds the events currently drawn; renderSportsBoard rebuilds the rows only when its filtered
    // list differs from this.
    val shown = arrayListOf<SportsEvent>()
    var loading = false
    val rows = mutableListOf<RecyclerView>()
    val rowGroups = mutableListOf<List<SportsEvent>>()
    // A forced refresh waits at least 10 s, a retry after a failed fetch 120 s, and otherwise the
    // refresh setting with a floor of 120 s. A setting of 300 gives 300_000 ms and a setting of 0
    // gives 120_000 ms. A fetch starts only when none is running and no fresh cache exists. The
    // board is rendered afterwards either way, so "Loading events…" can appear straight away.
    load = { force ->
        val now = SystemClock.elapsedRealtime()
        val cached = board.feeds[day]
        val minimumRefresh = if (force) 10_000L else if (cached?.failed == true) 120_000L
            else refreshSeconds.coerceAtLeast(120) * 1_000L
        if (!loading && (preview || sportsTvBeta) && selectedLeagues.isNotEmpty() &&
            (cached == null || now - cached.attempted >= minimumRefresh)) {
            loading = true
            // The window runs from local midnight of the chosen day to the next local midnight.
            val calendar = Calendar.getInstance().apply {
                add(Calendar.DATE, board.day)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            val windowStart = calendar.timeInMillis
            calendar.add(Calendar.DATE, 1)
            val windowEnd = calendar.timeInMillis
            // Feed dates are in UTC, so one local day can span two UTC dates; in UTC+2, for
            // example, the day starts at 22:00 UTC on the previous date. distinct collapses the
            // two into one when the zone is UTC.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            val sourceDates = listOf(dateFormat.format(Date(windowStart)),
                dateFormat.format(Date(windowEnd - 1))).distinct()
            job({
                // Preview mode makes one sample event per league, 43_200_000 ms (12 hours) after
                // the window start, which is local noon.
                if (preview) listOf(Result.success(SportsLeagues.all.map {
                    SportsEvent("demo", it, "Sample sports event", windowStart + 43_200_000L,
                        SportsState.UPCOMING, "Preview data", "", emptyList(), emptyList())
                })) else sourceDates.map { sourceDate -> runCatching {
                    SportsFeedReader.read(sportsData("sportsScoreboard", "day", sourceDate))
                        // Events without a start time belong to the day their feed date names.
                        .filter { event -> if (event.start > 0) event.start in windowStart until windowEnd
                            else sourceDate.replace("-", "") == day }
                }}
            }, { batches ->
                // When only one date failed, the saved events are kept behind the fresh ones, which
                // win for the same key.
                val events = if (batches.all { it.isFailure }) cached?.events.orEmpty()
                    else (batches.flatMap { it.getOrNull().orEmpty() } +
                        if (batches.any { it.isFailure }) cached?.events.orEmpty() else emptyList())
                        .distinctBy { it.key }
                // attempted is set to the time of this attempt so the minimum interval counts from
                // now. failed is true even when only one date failed.
                board.feeds[day] = ScoreFeed(events, SystemClock.elapsedRealtime(),
                    batches.any { it.isFailure })
                // Drops cached feeds for days outside yesterday, today and tomorrow, such as a day
                // key that went stale after local midnight.
                val retainedDays = (-1..1).map(::dayKey).toSet()
                board.feeds.keys.retainAll(retainedDays)
                // Reset before rendering so the status line no longer reports loading.
                loading = false
                renderSportsBoard(board, day, shown, scroller, content, rows, rowGroups, statusView,
                    preview, this, leagues, favoriteIds, favorites, loading, selectedLeagues,
                    hideScores, localTimeFormat, filters, token)
            })
        }
        renderSportsBoard(board, day, shown, scroller, content, rows, rowGroups, statusView,
            preview, this, leagues, favoriteIds, favorites, loading, selectedLeagues,
            hideScores, localTimeFormat, filters, token)
    }
    // DPAD down from any chip moves focus to the first event of the first row. Both key actions
    // are consumed so the default focus search does not also move focus.
    filters.forEach { filter ->
        filter.setOnKeyListener { _, key, event ->
            if (key != KeyEvent.KEYCODE_DPAD_DOWN || rows.isEmpty()) return@setOnKeyListener false
            if (event.action == KeyEvent.ACTION_DOWN) focusSportsRow(rows, filters, rowGroups, token, 0, 0)
            true
        }
    }
    // Starts focus on the "My sports" chip.
    initialFocus(filters.getOrNull(1))
    load(false)
    // The runnable posts itself again until the revision changes or the activity is destroyed. It
    // loads only for today and while contentUpdateForeground holds, and load(false) still honours
    // the minimum interval.
    if (refreshSeconds > 0) handler.postDelayed(object : Runnable {
        override fun run() {
            if (revision != token || isDestroyed) return
            if (contentUpdateForeground && board.day == 0) load(false)
            handler.postDelayed(this, refreshSeconds * 1_000L)
        }
    }, refreshSeconds * 1_000L)
}

/**
 * A row below 0 sends focus back to the "My sports" chip, and a row past the end is ignored. The
 * position is clamped to the row, so 7 in a row of three events becomes 2. Focus is requested in
 * post because the view holder may not exist until the scrolled row is laid out.
 */
private fun NNActivity.focusSportsRow(rows: List<RecyclerView>, filters: List<View>, groups: List<List<SportsEvent>>, token: Int, row: Int, position: Int) {
    if (row !in rows.indices) {
        if (row < 0) filters.getOrNull(1)?.requestFocus()
        return
    }
    val recycler = rows[row]
    val index = position.coerceIn(0, groups[row].lastIndex)
    recycler.scrollToPosition(index)
    recycler.post {
        if (revision == token) recycler.findViewHolderForAdapterPosition(index)?.itemView?.requestFocus()
    }
}

/**
 * Filters the day's cached feed by league and My Teams, and sorts by start time with unknown
 * starts (0 or less) last. Views are rebuilt only when that list changes; the status line is
 * updated on every call.
 */
private fun renderSportsBoard(
    board: SportsBoard, day: String, shown: ArrayList<SportsEvent>, scroller: ScrollView,
    content: LinearLayout, rows: MutableList<RecyclerView>, rowGroups: MutableList<List<SportsEvent>>, statusView: TextView, preview: Boolean,
    activity: NNActivity, leagues: List<SportsLeague>, favoriteIds: Set<String>, favorites: Set<String>, loading: Boolean, selectedLeagues: Set<SportsLeague>,
    hideScores: Boolean, localTimeFormat: DateFormat, filters: List<View>, token: Int,
) {
    val feed = board.feeds[day]
    val next = feed?.events.orEmpty()
        .filter { it.league in selectedLeagues }
        .filter { !board.myTeams || it.teams.any { team ->
            team.id in favoriteIds || SearchPolicy.normalize(team.name) in favorites } }
        .sortedBy { if (it.start > 0) it.start else Long.MAX_VALUE }
    if (next != shown) {
        // Captured before the views are removed, since removing them clears the selection and the
        // focus.
        val pendingKey = board.selected
        val restoreFocus = scroller.hasFocus()
        shown.apply {
            clear()
            addAll(next)
        }
        content.removeAllViews()
        rows.clear()
        rowGroups.clear()
        // Sections appear in a fixed order and empty ones are skipped, so a row index counts
        // non-empty sections only.
        listOf(
            SportsState.LIVE to "Live now",
            SportsState.UPCOMING to "Starting soon",
            SportsState.FINAL to "Finished",
            SportsState.OTHER to "Other events",
        ).forEach { (state, title) ->
            val events = shown.filter { it.state == state }
            if (events.isEmpty()) return@forEach
            // Captured per section so the navigation callback below moves relative to this row.
            val sectionRowIndex = rows.size
            rowGroups.add(events)
            content.addView(label(activity, title, 26f, true), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 40).apply {
                topMargin = if (sectionRowIndex == 0) 0 else 16
                bottomMargin = 8
            })
            val sectionRow = RecyclerView(activity).apply {
                layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
                itemAnimator = null; isNestedScrollingEnabled = false; clipToPadding = false
            }
            // Upcoming cards fit three across and the others four, with a floor of 250. With dw
            // 1920, that gives (1920 - 96) / 3 = 608 and (1920 - 144) / 4 = 444.
            val cardWidth = if (state == SportsState.UPCOMING) (activity.ui.dw - 96) / 3 else (activity.ui.dw - 144) / 4
            // Focusing a card records its key for restoring focus. Clicking it also opens the
            // channel list, which returns to this same board. The last callback moves up or down
            // by direction and keeps the position.
            sectionRow.adapter = SportsCardAdapter(activity, events, cardWidth.coerceAtLeast(250), hideScores, localTimeFormat,
                { event -> board.selected = event.key },
                { event -> board.selected = event.key
                    activity.showSportsChannels(event, returnTo = { activity.showSportsBoard(board) })
                },
                { direction, position -> activity.focusSportsRow(rows, filters, rowGroups, token,
                    sectionRowIndex + direction, position) })
            content.addView(sectionRow, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 194))
            rows.add(sectionRow)
        }
        // Restores focus to the card with the remembered key first. Failing that, if the list had
        // focus, it goes to the start of the first row.
        if (restoreFocus || pendingKey != null) {
            val targetRow = rowGroups.indexOfFirst { events -> events.any { it.key == pendingKey } }
            if (targetRow >= 0) {
                val targetPosition = rowGroups[targetRow].indexOfFirst { it.key == pendingKey }
                activity.focusSportsRow(rows, filters, rowGroups, token, targetRow, targetPosition)
            } else if (restoreFocus && rows.isNotEmpty()) activity.focusSportsRow(rows, filters, rowGroups, token, 0, 0)
        }
    }
    // The first matching case wins, so a failed refresh that still has events shows the partial
    // message rather than the unavailable one.
    statusView.text = when {
        !preview && !activity.sportsTvBeta -> ""
        leagues.isEmpty() -> "Choose leagues in Settings → Sports → Followed leagues"
        board.myTeams && favoriteIds.isEmpty() -> "Follow teams in Settings → Sports → My Teams"
        loading && shown.isEmpty() -> "Loading events…"
        feed?.failed == true && shown.isEmpty() -> "TheSportsDB is unavailable. Use Refresh to try again."
        feed?.failed == true -> "Some events could not refresh. Showing saved results."
        shown.isEmpty() -> "No events for this selection"
        else -> ""
    }
}

/**
 * Lists this playlist's live channels that may carry the event, ranked for choosing. A cached list
 * skips the matching when returning from the player, and selectedChannel and selectedTop restore
 * the list position.
 */
private fun NNActivity.showSportsChannels(
    event: SportsEvent,
    cached: List<Pair<Channel, SportsMatch>>? = null,
    selectedChannel: String? = null,
    selectedTop: Int? = null,
    returnTo: () -> Unit,
) {
    if (!sportsAvailable()) {
        showHome()
        return
    }
    if (demo) {
        message("Connect a playlist to watch live sports.")
        return
    }
    // Without an account the function returns before registering a scene or drawing anything.
    val playlist = account ?: return
    val retainedChannels = catalogs["live"]
    val visibility = categoryVisibility("live")
    val guide = guides.toMap()
    val categoryNames = categories["live"].orEmpty().associate { it.id to it.name }
    val prefix = sportsPreferencePrefix()
    val allowNetworks = prefs.getBoolean(prefix + "network_matches", true)
    val guideOnly = prefs.getBoolean(prefix + "guide_matches_only", false)
    // Clamped into the valid indexes of SportsChannelQuality.choices, so an out-of-range stored
    // value becomes the nearest valid choice.
    val requiredQuality = prefs.getInt(prefix + "quality", 0)
        .coerceIn(SportsChannelQuality.choices.indices)
    val preferredCountry = prefs.getString(prefix + "country", "Any") ?: "Any"
    val preferredLanguage = prefs.getString(prefix + "language", "Any") ?: "Any"
    val strictTags = prefs.getBoolean(prefix + "strict_tags", false)
    // The remembered channel is stored per league, so one choice applies to every event in that
    // league.
    val rememberedKey = prefix + "remembered_" + event.league.id
    val rememberedChannel = prefs.getString(rememberedKey, null)
    val hideScores = prefs.getBoolean(prefix + "hide_scores", false)
    scene("sports_channels", returnTo) { showSportsChannels(event, cached, selectedChannel, selectedTop, returnTo) }
    // The summary takes 32% of the width and the results fill the rest, after the margins.
    val summaryWidth = (ui.dw * 0.32f).toInt()
    val resultsX = summaryWidth + 48
    val resultsWidth = ui.dw - resultsX - 24
    val summary = place(stage, FrameLayout(this).apply { background = glassPanel(22f) },
        24, 188, summaryWidth, 310)
    val detailCard = SportsEventCard(this, summaryWidth)
    val localTime = if (event.start > 0) {
        android.text.format.DateFormat.getTimeFormat(this).format(Date(event.start))
    } else "Time TBA"
    detailCard.bind(event, localTime, hideScores, false)
    detailCard.isFocusable = false
    detailCard.isClickable = false
    detailCard.background = null
    place(summary, detailCard, 0, 0, summaryWidth, 164)
    place(summary, View(this).apply { setBackgroundColor(MaterialSurfaces.outlineVariant) }, 16, 166, summaryWidth - 32, 1)
    title(summary, event.phase(), 16, 178, summaryWidth - 32, 32, 22f, true)
    title(summary, event.venue, 16, 212, summaryWidth - 32, 44, 18f,
        false, MaterialSurfaces.onSurfaceVariant).apply {
        maxLines = 2; ellipsize = TextUtils.TruncateAt.END
    }
    // The "Listed network" prefix appears only when the event lists networks.
    title(summary, event.networks.joinToString(prefix = if (event.networks.isEmpty()) "" else "Listed network · "),
        16, 260, summaryWidth - 32, 38, 16f, false, MaterialSurfaces.onSurfaceVariant).apply {
        maxLines = 2; ellipsize = TextUtils.TruncateAt.END
    }
    title(stage, "Available on your playlist", resultsX, 98, resultsWidth, 42, 26f, true)
    val statusView = title(stage, "Finding channels…", resultsX, 144, resultsWidth, 30, 17f,
        false, MaterialSurfaces.onSurfaceVariant)
    val resultList = list(stage, resultsX, 188, resultsWidth, ui.dh - 294 + stage.contentTopOffset)
    resultList.dividerHeight = 12
    resultList.selector = panel(0, accent, 16f, 3)
    resultList.isDrawSelectorOnTop = true
    title(stage, "Check the channel’s guide for coverage.", resultsX, ui.dh - 96 + stage.contentTopOffset, resultsWidth, 28, 17f,
        false, MaterialSurfaces.onSurfaceVariant)
    title(stage, "OK  Watch channel     Back  Return to My sports", 24, ui.dh - 44 + stage.contentTopOffset,
        ui.dw - 48, 30, 19f, false, MaterialSurfaces.onSurfaceVariant).gravity = Gravity.CENTER
    // Stays unfocusable until bind has results to show.
    resultList.isFocusable = false
    // Fills the list and its status line, and wires play, remember and focus restore for one
    // result list.
    val bind = { bound: List<Pair<Channel, SportsMatch>> ->
        statusView.text = when (bound.size) {
            0 -> "No matching channels found in this playlist."
            1 -> "1 suggested channel · Select to play"
            else -> "${bound.size} suggested channels · Select to play"
        }
        resultList.adapter = object : BaseAdapter() {
            override fun getCount() = bound.size
            override fun getItem(position: Int) = bound[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val (channel, match) = getItem(position)
                // Reused rows keep their child order: icon, name, category, play icon, divider.
                // The getChildAt(1) and getChildAt(2) lookups below depend on that order.
                val row = convertView as? FrameLayout ?: FrameLayout(this@showSportsChannels).apply {
                    layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 124)
                    background = glassRow(accent, false, 16f)
                    place(this, NNIcon(this@showSportsChannels, "live"), 16, 43, 36, 36)
                    title(this, "", 70, 8, resultsWidth - 150, 72, 22f, true).apply {
                        maxLines = 2; ellipsize = TextUtils.TruncateAt.END
                    }
                    title(this, "", 70, 88, resultsWidth - 150, 32, 20f,
                        false, MaterialSurfaces.onSurfaceVariant).apply {
                        maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                    }
                    place(this, NNIcon(this@showSportsChannels, "play"), resultsWidth - 60, 42, 40, 40)
                    place(this, View(this@showSportsChannels).apply {
                        setBackgroundColor(MaterialSurfaces.outlineVariant) }, 60, 16, 1, 92)
                }
                (row.getChildAt(1) as TextView).text = channel.name
                (row.getChildAt(2) as TextView).text = categoryNames[channel.category].orEmpty()
                return row
            }
        }
        resultList.isFocusable = bound.isNotEmpty()
        linkRows(listOf(listOf(resultList)))
        fun remember(position: Int) {
            val selected = bound.getOrNull(position)?.first ?: return
            showChoiceMenu(selected.name, listOf("Remember for ${event.league.name}")) {
                prefs.edit().putString(rememberedKey, selected.id).apply()
                showSportsChannels(event, selectedChannel = selected.id, returnTo = returnTo)
            }
        }
        wrapList(resultList, ::remember)
        resultList.setOnItemClickListener { _, itemView, index, _ ->
            val channel = bound[index].first
            // The score is shown in the overlay only when the player_score setting is on; it is on
            // by default.
            val score = event.scoreLine(hideScores).takeIf {
                prefs.getBoolean(prefix + "player_score", true)
            }.orEmpty()
            // The row's top offset is kept so the list scrolls back to the same place after
            // playback.
            val top = itemView?.top
            // Returning from playback passes bound as the cached list, so the channels are not
            // matched again.
            showFullscreen(channel, "live", onBack = {
                showSportsChannels(event, bound, channel.id, top, returnTo)
            }, forceReturn = true, overlayTitle = if (score.isNotEmpty()) "${event.title}  ·  $score" else "")
        }
        resultList.setOnItemLongClickListener { _, _, index, _ ->
            remember(index)
            true
        }
        if (bound.isNotEmpty()) {
            // Falls back to the first row when the previous channel is absent.
            val restore = bound.indexOfFirst { it.first.id == selectedChannel }.coerceAtLeast(0)
            if (selectedTop != null) resultList.setSelectionFromTop(restore, selectedTop)
            else resultList.setSelection(restore)
            initialFocus(resultList)
            resultList.requestFocus()
        }
    }
    // Looks up guide programmes at the event's start time. It uses the current time instead when
    // the game is live or has no start. A channel passes only after the visibility, quality and
    // strict-tag checks. The ranked result is capped at 100 channels.
    val findChannels = { channels: List<Channel> ->
        val now = event.start.takeUnless { event.state == SportsState.LIVE || it <= 0 } ?: System.currentTimeMillis()
        val matcher = SportsChannelMatcher(event)
        val xmltv = net.cachedXmltv(playlist)
        val sportsWords = setOf("sport", "sports", "event", "events", "espn", "soccer")
        val sportsGroups = categoryNames.filterValues { SearchPolicy.normalize(it).split(' ').any(sportsWords::contains) }.keys
        channels.mapNotNull { channel ->
            if (!visibility.allows(channel.category)) return@mapNotNull null
            if (SportsChannelQuality.rank(channel.name) < requiredQuality) return@mapNotNull null
            if (strictTags && !SportsChannelTags.preferred(channel.name, preferredCountry, preferredLanguage)) return@mapNotNull null
            // Only sports-like groups fall back to the XMLTV guide.
            val programme = guide[channel.id]?.second?.firstOrNull { now in it.start until it.end } ?: runCatching {
                if (channel.category in sportsGroups)
                    xmltv?.forChannel(channel)?.firstOrNull { now in it.start until it.end }
                else null
            }.getOrNull()
            // The remembered channel is listed as REMEMBERED even when the matcher finds nothing.
            val matched = matcher.match(channel, programme, allowNetworks) ?: SportsMatch.REMEMBERED.takeIf { channel.id == rememberedChannel }
            // With guideOnly set, only guide matches survive, and this includes the remembered
            // channel.
            if (guideOnly && matched != SportsMatch.GUIDE) return@mapNotNull null
            matched?.let { channel to it }
        }.distinctBy { it.first.id }
            .sortedWith(compareBy<Pair<Channel, SportsMatch>> { it.first.id != rememberedChannel }
                .thenBy { !SportsChannelTags.preferred(it.first.name, preferredCountry, preferredLanguage) }
                .thenBy { it.second.ordinal })
            .take(100)
    }
    // The cached list is filtered again for visibility, because category visibility may have
    // changed during playback. Otherwise the retained catalog is matched, or the catalog is
    // fetched when none is retained.
    if (cached != null) bind(cached.filter { visibility.allows(it.first.category) })
    else job({ findChannels(retainedChannels ?: net.catalog(playlist, "live")) }, bind,
        { statusView.text = "Could not load this playlist’s live channels." })
}
