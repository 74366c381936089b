/*
 * Builds the search screen: a query field, a row of section tabs, a status line and a result list.
 * The session object holds the query, section, selected key and loaded catalog, and re-entry
 * through the back lambdas reuses it, so returning from a player or details screen restores the
 * same state. load fills session.catalog, loadGuide derives programmes airing now from its live
 * channels, and search ranks the cached hits, each through job. A generation counter makes results
 * from superseded searches be dropped. Typing debounces search by 250 ms, and detaching the field
 * sets the cancel flag and removes pending callbacks.
 */
package com.cyterix.easyplayer

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.text.InputFilter
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Opens a new search session for the current account and preview mode.
 */
fun NNActivity.showSearch() = showMasterSearch(SearchSession(account, demo))

private fun NNActivity.showMasterSearch(session: SearchSession) {
    // A session made for another account or preview mode would carry a stale catalog, so a fresh
    // one is started instead.
    if (account != session.account || demo != session.preview) return showSearch()
    val activeAccount = session.account
    val playlist = playlistLabel()
    scene("search", { showHome() }) { showMasterSearch(session) }
    val sample = demo
    // toMap copies the map, so the catalog load later reads a fixed snapshot rather than the live
    // map.
    val localCatalog = catalogs.toMap()

    val input = field(stage, "Search channels, movies and series", "search", 24, 100, ui.dw - 48, 55, session.query).apply {
        filters = arrayOf(InputFilter.LengthFilter(160))
        imeOptions = EditorInfo.IME_ACTION_SEARCH
        setSelection(length())
    }

    title(stage, "Searching: $playlist", 24, 213, ui.dw - 48, 26, 17f, true).maxLines = 1
    val status = title(stage, "", 24, 241, ui.dw - 48, 27, 17f, false, Color.LTGRAY)
    val list = list(stage, 24, 276, ui.dw - 48, ui.dh - 302 + stage.contentTopOffset).apply {
        selector = focusBackground(accent, false, 12f, 0)
        divider = ColorDrawable(Color.TRANSPARENT); dividerHeight = 8; setDrawSelectorOnTop(true)
    }

    val results = mutableListOf<SearchHit>()
    val tabs = mutableListOf<TextView>()
    // Visibility rules are computed once per section here, so the catalog load applies them
    // without reading them again.
    val categoryRules = SearchSection.entries.associateWith { categoryVisibility(it.catalog) }
    // Set on detach; every background loop checks it and stops early.
    val cancelled = AtomicBoolean()
    // Bumped on each search and each edit; a search keeps its value as a ticket and shows its
    // results only if the ticket is still current.
    val generation = AtomicInteger()
    var guide: SearchCatalog? = null
    var guideLoading = false
    // Key of the hit opened last, used once to reselect that row after returning and then cleared.
    var restoreSelection = session.selected
    // Set when the user submits before any results exist, so the first non-empty display moves
    // focus to the list.
    var submitFocusOnCatalogs = false
    val tabGap = 8
    // Tabs share the width left after gaps, e.g. a width of 1280 and five sections give (1280 − 48
    // − 32) / 5 = 240.
    val tabWidth = (ui.dw - 48 - tabGap * (SearchSection.entries.size - 1)) / SearchSection.entries.size

    fun display(hits: List<SearchHit>, totalMatches: Int, searching: Boolean = false) {
        results.clear(); results += hits
        val titleSize = if (prefs.getBoolean("large_text", false)) 24f else 21f
        list.adapter = object : BaseAdapter() {
            override fun getCount() = hits.size
            override fun getItem(i: Int) = hits[i]
            override fun getItemId(i: Int) = i.toLong()
            override fun getView(position: Int, reused: View?, parent: ViewGroup?): View {
                // Recycled rows are found by child index: 0 logo, 1 title, 2 subtitle, 3 arrow, so
                // the order of addView calls must stay in step with getChildAt below.
                val row = reused as? FrameLayout ?: FrameLayout(this@showMasterSearch).apply {
                    layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 88)
                    background = panel(Color.rgb(17, 23, 27), Color.rgb(42, 52, 59), 12f, 1)
                    addView(
                        ImageView(this@showMasterSearch).apply { scaleType = ImageView.ScaleType.FIT_CENTER },
                        FrameLayout.LayoutParams(54, 54).apply { leftMargin = 18; topMargin = 17 }
                    )
                    title(this, "", 90, 10, ui.dw - 200, 34, titleSize, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
                    title(this, "", 90, 46, ui.dw - 200, 28, 17f, false, Color.LTGRAY).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
                    title(this, "▶", ui.dw - 100, 18, 32, 48, 28f).gravity = Gravity.CENTER
                }
                val hit = getItem(position)
                // Reset to the play icon first, so a recycled row never keeps the previous hit's
                // artwork when the new icon is not an http URL.
                val logo = row.getChildAt(0) as ImageView; logo.tag = null; logo.setImageResource(android.R.drawable.ic_media_play)
                hit.channel.icon.takeIf { it.startsWith("http") }?.let { loadArtwork(logo, it) }
                (row.getChildAt(1) as TextView).text = hit.title
                (row.getChildAt(2) as TextView).text = when {
                    // Programme hits show channel and time; catalog hits show the section label
                    // and category name, with blank parts dropped, so a hit with an unknown
                    // category shows only the label.
                    hit.programme != null -> "${hit.channel.name} · ${hit.programme.time()}"
                    else -> listOf(hit.section.label, categories[hit.section.catalog]?.find { it.id == hit.channel.category }?.name.orEmpty()).filter { it.isNotBlank() }.joinToString(" · ")
                }
                return row
            }
        }
        // An empty list is not focusable, so D-pad navigation skips it.
        list.isFocusable = hits.isNotEmpty()
        hits.indexOfFirst { it.key == restoreSelection }.takeIf { it >= 0 }?.let {
            list.setSelection(it); list.requestFocus(); restoreSelection = null
        }
        if (submitFocusOnCatalogs && hits.isNotEmpty() && input.hasFocus()) {
            submitFocusOnCatalogs = false
            list.setSelection(0)
            list.requestFocus()
        }
        // The NOW section also needs the guide before results can count as complete.
        val nowReady = session.section != SearchSection.NOW || !guideLoading
        val ready = session.catalog != null && nowReady
        val partial = if (session.section == SearchSection.NOW) guide?.partial == true else session.catalog?.partial == true
        status.text = listOf(
            when {
                // Branch order sets the message priority: an empty query wins over searching,
                // which wins over counts.
                SearchPolicy.normalize(session.query).isEmpty() ->
                    if (session.section == SearchSection.NOW) "Search programmes airing now" else "Enter a channel or title"
                searching -> "Searching…"
                totalMatches == 0 && !ready -> "Looking for matches…"
                totalMatches == 0 -> "No matches"
                totalMatches > hits.size -> "Showing ${hits.size} of $totalMatches matches"
                totalMatches == 1 -> "1 match"
                else -> "$totalMatches matches"
            },
            if (!ready) { if (session.section == SearchSection.NOW) "Loading guide…" else "Loading catalogs…" } else "",
            if (partial) { if (session.section == SearchSection.NOW) "Guide unavailable" else "Some catalogs unavailable" } else ""
        ).filter(String::isNotEmpty).joinToString(" · ")
    }
    // Each call takes a new ticket, which invalidates any search still running.
    fun search() {
        val ticket = generation.incrementAndGet()
        val section = session.section
        val query = SearchPolicy.normalize(session.query)
        if (query.isEmpty()) return display(emptyList(), 0)
        // The index is read on the caller's side, so a guide or catalog that arrives later
        // triggers its own search.
        val index = if (section == SearchSection.NOW) guide else session.catalog
        val hits = index?.hits.orEmpty()
        job({
            val terms = query.split(' ')
            val now = System.currentTimeMillis()
            // takeWhile stops the scan once a newer search or a cancel happens; the shortened list
            // is then dropped by the ticket check in the callback.
            hits.asSequence().takeWhile { generation.get() == ticket && !cancelled.get() }
                .filter { (section == SearchSection.ALL || section == it.section) && (it.programme?.end ?: Long.MAX_VALUE) > now }
                .mapNotNull { hit ->
                    val rank = SearchPolicy.rank(hit.matchTitle, query, terms)
                        ?: SearchPolicy.rank(hit.normalized, query, terms)?.plus(4)
                    // A title match always beats the +4 fallback on normalized text with the same
                    // rank, e.g. a title rank of 2 sorts before a normalized-only rank of 0, which
                    // becomes 4.
                    rank?.to(hit)
                }
                .sortedWith(compareBy<Pair<Int, SearchHit>> { it.first }.thenBy { it.second.section.ordinal }
                    .thenBy { if (it.second.section == SearchSection.LIVE) "" else it.second.normalized })
                .toList()
                .let { ranked -> ranked.map { it.second } to ranked.size }
        }, { (matches, total) -> if (generation.get() == ticket) display(matches, total) })
    }

    // Runs only in the NOW section, only once per screen, and only after the catalog is loaded;
    // load calls it again when the catalog arrives.
    fun loadGuide() {
        if (session.section != SearchSection.NOW || guideLoading || guide != null) return
        val catalog = session.catalog ?: return
        val live = catalog.hits.filter { it.section == SearchSection.LIVE }.map { it.channel }
        val catalogGuide = guides.toMap()
        guideLoading = true
        job({
            val moment = System.currentTimeMillis()
            // In preview mode each live channel gets a programme that started a minute ago and
            // runs an hour, so the NOW section has data.
            val scheduleResult = runCatching {
                if (cancelled.get() || live.isEmpty()) emptyList()
                else if (sample) live.map { channel -> channel to Programme("Sample programme", "", moment - 60_000L, moment + 3_600_000L) }
                else net.currentProgrammes(requireNotNull(activeAccount), live, cancelled::get)
            }
            // Keyed by channel id; for a duplicate id the last pair wins.
            val scheduled = scheduleResult.getOrDefault(emptyList()).associateBy { it.first.id }
            val hits = live.mapNotNull { channel ->
                val current = scheduled[channel.id]?.second
                    ?: catalogGuide[channel.id]?.second?.firstOrNull { item -> item.start <= moment && moment < item.end }
                current?.let { programme -> SearchHit(SearchSection.NOW, channel, programme) }
            }
            // The guide counts as partial if the fetch failed, or if there were no live channels
            // because the catalog itself was partial.
            SearchCatalog(hits, scheduleResult.isFailure || (live.isEmpty() && catalog.partial))
        }, { guideLoading = false; guide = it; search() }) { guideLoading = false; guide = SearchCatalog(emptyList(), true); search() }
    }

    // Sections with an empty catalog name are skipped; a failed section marks the result partial
    // and adds no hits, so the other sections still show.
    fun load() {
        // A catalog kept from an earlier visit is reused without reloading.
        if (session.catalog != null) return
        job({
            val hits = mutableListOf<SearchHit>(); var partial = false
            SearchSection.entries.filter { it.catalog.isNotEmpty() }.forEach { section ->
                if (!cancelled.get()) {
                    val result = runCatching { if (sample) dataCatalog(section.catalog) else localCatalog[section.catalog] ?: net.catalog(requireNotNull(activeAccount), section.catalog) }
                        .getOrElse { partial = true; emptyList() }
                    val visible = categoryRules.getValue(section)
                    // Duplicates are removed by id within one section only; the same item may
                    // still appear under two sections.
                    result.filter { visible.allows(it.category) }.distinctBy { it.id }.mapTo(hits) { SearchHit(section, it) }
                }
            }
            SearchCatalog(hits, partial)
        }, { session.catalog = it; loadGuide(); search() })
    }

    SearchSection.entries.forEachIndexed { tabIndex, section ->
        val x = (tabWidth + tabGap) * tabIndex + 24
        title(stage, section.label, x, 165, tabWidth, 43, 19f, true).also { tab ->
            tab.gravity = Gravity.CENTER; tab.background = focusBackground(accent); tab.isFocusable = true
            tab.isSelected = section == session.section
            tab.setOnClickListener {
                // Clicking the current tab does nothing, so its results and selection are kept.
                if (session.section == section) return@setOnClickListener
                session.section = section; session.selected = null; restoreSelection = null
                tabs.forEachIndexed { index, control -> control.isSelected = index == tabIndex }
                submitFocusOnCatalogs = false
                if (section == SearchSection.NOW) loadGuide()
                // The list is cleared and shows "Searching…" right away, before the new section's
                // ranked results arrive.
                display(emptyList(), 0, searching = true); search()
            }
            tabs += tab
        }
    }

    tabs.forEach { it.id = View.generateViewId() }
    input.id = View.generateViewId(); list.id = View.generateViewId(); input.nextFocusDownId = tabs.first().id
    tabs.forEachIndexed { index, control ->
        control.nextFocusUpId = input.id; control.nextFocusDownId = list.id
        // The first and last tabs point left and right to themselves, so D-pad movement stops at
        // the ends.
        control.nextFocusLeftId = tabs.getOrNull(index - 1)?.id ?: control.id
        control.nextFocusRightId = tabs.getOrNull(index + 1)?.id ?: control.id
        // The tab focused last becomes the list's up target, so leaving the top row returns to it.
        control.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) list.nextFocusUpId = control.id }
    }
    list.nextFocusUpId = tabs[session.section.ordinal].id
    // Up is consumed only on the first row and only if the target tab took focus; otherwise the
    // list handles the key.
    list.setOnKeyListener { _, key, event ->
        key == KeyEvent.KEYCODE_DPAD_UP && event.action == KeyEvent.ACTION_DOWN &&
            list.selectedItemPosition == 0 && stage.findViewById<View>(list.nextFocusUpId)?.requestFocus() == true
    }

    // A single Runnable instance is kept so removeCallbacks matches the one already posted.
    val runSearch = Runnable(::search)
    changed(input) {
        // Incrementing here drops any running search at once, even before the debounced one
        // starts.
        session.query = it; session.selected = null; restoreSelection = null; submitFocusOnCatalogs = false; generation.incrementAndGet()
        handler.removeCallbacks(runSearch); display(emptyList(), 0, searching = it.isNotBlank())
        // Posted with input as token, so the detach handler can remove it with
        // removeCallbacksAndMessages(input).
        handler.postAtTime(runSearch, input, SystemClock.uptimeMillis() + 250L)
    }
    input.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {}
        override fun onViewDetachedFromWindow(v: View) { cancelled.set(true); handler.removeCallbacksAndMessages(input) }
    })
    input.setOnEditorActionListener { _, action, event ->
        val keyboardAction = action == EditorInfo.IME_ACTION_SEARCH ||
            (event?.keyCode == KeyEvent.KEYCODE_ENTER)
        // Only key-up or event-less actions are handled; key-down returns keyboardAction, which
        // consumes the search key without acting twice.
        if (!keyboardAction || event != null && event.action != KeyEvent.ACTION_UP) return@setOnEditorActionListener keyboardAction
        getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(input.windowToken, 0)
        // Results present: focus moves to the list. Empty field: focus moves to the tabs.
        // Otherwise the search runs now, and focus moves once results appear.
        when {
            results.isNotEmpty() -> list.requestFocus()
            input.length() == 0 -> tabs.first().requestFocus()
            else -> {
                submitFocusOnCatalogs = true
                handler.removeCallbacks(runSearch); search()
            }
        }
        true
    }
    list.setOnItemClickListener { _, _, position, _ ->
        val hit = results.getOrNull(position) ?: return@setOnItemClickListener
        // Stored in the session so returning through back reselects this row.
        session.selected = hit.key
        val back = { showMasterSearch(session) }
        when (hit.section) {
            // Live channels and programmes airing now open the player; catalog items open details
            // for their section's catalog.
            SearchSection.LIVE, SearchSection.NOW -> showFullscreen(hit.channel, "live", returnTo = back)
            else -> showDetails(hit.channel, hit.section.catalog, back)
        }
    }
    // The empty display sets the initial status; load and loadGuide do nothing if data is cached,
    // in which case search shows results at once.
    initialFocus(input); display(emptyList(), 0); load(); loadGuide(); search()
}
