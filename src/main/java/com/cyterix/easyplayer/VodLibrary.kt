/*
 * Builds the movie and series library, a details page and an episode browser, plus poster loading
 * and a resume-or-restart prompt. showVodLibrary lays out a category list, two search fields, a
 * sort button, a poster grid and a preview pane. A job then loads the catalog and categories into
 * mutable locals that render, the adapter and the listeners all share; render does nothing until
 * loaded is set. Picking a title opens showVodDetails, which binds fetched or cached VodInfo, and
 * series lead on to showVodEpisodes. Each screen passes scene a lambda that calls the same
 * function again with its captured state, so it can be rebuilt where it left off.
 */
package com.cyterix.easyplayer

import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Pseudo-category ids that sit in state.category next to provider ids; render and the menu counts
 * handle them by name instead of matching item.category.
 */
private const val RECENT = "@recent"

private const val CONTINUE = "@continue"

private const val FAVORITES = "@favorites"

/**
 * Used for the grid's column count and for the key handler's first-column and first-row checks.
 */
private const val COLUMNS = 4

/**
 * The picked index becomes state.sort; the load job treats 1 as a sort by normalized name and 0 as
 * provider order.
 */
private val sortLabels = listOf("Provider order", "Name A–Z")

/**
 * The tag remembers the URL last asked for, so rebinding the same URL keeps the image; it loads
 * again only while nothing has been drawn yet.
 */
internal fun NNActivity.setPoster(image: ImageView, url: String) {
    if (image.tag == url) {
        if (image.drawable == null && url.startsWith("http", true)) loadArtwork(image, url)
        return
    }
    // An empty or non-http URL still clears the image, leaving the placeholder panel behind it
    // visible.
    image.tag = url
    image.setImageDrawable(null)
    if (url.startsWith("http://", true) || url.startsWith("https://", true)) {
        loadArtwork(image, url)
    }
}

// Placeholder panel with the kind icon, covered by the artwork image once it loads.
internal fun NNActivity.poster(
    parent: FrameLayout,
    kind: String,
    x: Int,
    y: Int,
    width: Int,
    height: Int,
): ImageView {
    val fallback = FrameLayout(this).apply { background = vodPanel() }
    // The icon is half the shorter side and centred; a 158x230 cell gives size 79 at offset (39,
    // 75).
    val size = minOf(width, height) / 2
    fallback.place(
        NNIcon(
            this,
            kind,
            Color.rgb(155, 165, 172),
        ),
        (width - size) / 2,
        (height - size) / 2,
        size,
        size,
    )
    // The fallback is placed before the ImageView, so the image is drawn above it in the
    // FrameLayout.
    parent.place(fallback, x, y, width, height)
    return ImageView(this).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
    }.also { parent.place(it, x, y, width, height) }
}

/**
 * Each call starts from a fresh LibraryState tagged with the current key().
 */
fun NNActivity.showLibrary(kind: String) = showVodLibrary(kind, LibraryState(key()))

private fun NNActivity.showVodLibrary(kind: String, state: LibraryState) {
    // State made under a different key() is dropped and the screen starts over, so no query or
    // selection carries across keys.
    if (state.owner != key()) return showLibrary(kind)
    val movies = kind == "vod"
    val section = if (movies) "Movies" else "Series"
    // Going back leads home; a rebuild reuses this same state object, so category, query, sort and
    // selection survive.
    scene("library", { showHome() }) { showVodLibrary(kind, state) }
    val playlist = account
    val offline = demo
    // Ids of saved entries of this kind only; the grid marks and the Favorites row both test
    // against this set.
    val favorites = saved(false).filter { it.optString("type") == kind }.map { it.optString("id") }.toSet()
    // Position of each title in the saved progress list.
    val watched = vodProgress()
        .filter { it.type == if (movies) "movie" else "series" }
        .map { if (movies) it.id else it.seriesId }
        .filter { it.isNotBlank() }
        .distinct()
        .withIndex()
        .associate { it.value to it.index }
    // Cached lists for this kind; when one is present the job uses it instead of loading that list
    // again.
    val providerCatalog = catalogs[kind]
    val providerCategories = categories[kind]
    // Applied to both items and category rows in the load job, so hidden categories are left out
    // of counts and search.
    val visibility = categoryVisibility(kind)

    val categorySearch = field(stage, "Categories…", "search", 20, 104, 230, 44)
    val menu = list(stage, 20, 156, 230, stage.contentTopOffset + 536)
    styleVodList(menu)
    // Prefilled from state.query so a rebuilt screen shows the same filter.
    val search = field(stage, "Search ${section.lowercase(Locale.ROOT)}…", "search", 270, 104, 485, 50, state.query)
    val sortButton = tile(stage, "Sort", "list", 767, 104, 164, 50) {
        // Choosing a sort rebuilds the screen, because ordering is done in the load job, not in
        // render.
        showChoiceMenu("Sort $section", sortLabels, state.sort) { state.sort = it; showVodLibrary(kind, state) }
    }
    sortButton.background = loginRow(accent)
    listOf(categorySearch, search).forEach { text ->
        val frame = text.parent as FrameLayout
        frame.background = loginRow(accent)
        // Swaps the row background when focus enters or leaves the field.
        text.setOnFocusChangeListener { _, on -> frame.background = loginRow(accent, on) }
    }
    val grid = GridView(this).apply {
        numColumns = COLUMNS
        horizontalSpacing = 10
        verticalSpacing = 12
        stretchMode = GridView.STRETCH_COLUMN_WIDTH
        isDrawSelectorOnTop = true
        selector = focusBackground(accent, false, 12f, 0)
    }.also { stage.place(it, 270, 196, 662, stage.contentTopOffset + 494) }

    // The header, status text and preview pane are filled in by render and inspect once the data
    // arrives.
    val header = title(stage, "", 270, 160, 662, 32, 18f, true)
    val status = title(stage, "Loading $section…", 270, 203, 662, 55, 20f, false, Color.LTGRAY)
    val preview = poster(stage, kind, 997, 104, 208, 309)
    val name = title(stage, "", 954, 425, 306, 70, 24f, true).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END }
    val info = title(stage, "", 954, 500, 306, 68, 17f, false, Color.LTGRAY).apply { maxLines = 3; ellipsize = TextUtils.TruncateAt.END }
    // Taken once so the Recently Added filter and its menu count use the same cutoff.
    val recentTime = System.currentTimeMillis()
    // Filled in by the job's completion; render returns early until loaded is true.
    var all: List<Channel> = emptyList()
    var byCategory: Map<String, List<Channel>> = emptyMap()
    var titles: Map<String, String> = emptyMap()
    var shown: List<Channel> = emptyList()
    var groups: List<Category> = emptyList()
    var visible: List<Category> = emptyList()
    var names: Map<String, String> = emptyMap()
    var loaded = false
    // Id to reselect after a rebuild; cleared whenever the category or query changes.
    var restore: String? = state.selected
    var failed: String? = null

    // Poster tiles with a badge for favorites and titles in progress; render hands it shown.
    val shownTiles = Ref.ObjectRef<List<Channel>>().apply { element = shown }
    val gridAdapter = VodGridAdapter(shownTiles, this, watched, favorites, kind)
    grid.adapter = gridAdapter
    // select hands render to settling.submit; openGrid and grid focus call settling.flush first.
    val settling = SettledNavigation(grid)
    grid.setOnFocusChangeListener { _, focused -> if (focused) settling.flush() }
    // The nextFocus ids below need real view ids, so each view gets a generated one.
    listOf<View>(menu, categorySearch, grid, search, sortButton).forEach { it.id = View.generateViewId() }
    menu.nextFocusRightId = grid.id; search.nextFocusRightId = sortButton.id; sortButton.nextFocusLeftId = search.id
    search.nextFocusDownId = grid.id; sortButton.nextFocusDownId = grid.id; search.nextFocusLeftId = menu.id
    menu.wrapList(toolbar = categorySearch)
    categorySearch.nextFocusRightId = search.id
    grid.setOnKeyListener { _, code, event ->
        event.action == KeyEvent.ACTION_DOWN && when {
            // With 4 columns, position 8 gives 8 % 4 = 0 and LEFT goes to the menu; with no
            // selection (-1) both checks fail and normal handling runs.
            code == KeyEvent.KEYCODE_DPAD_LEFT && grid.selectedItemPosition % COLUMNS == 0 -> menu.requestFocus()
            code == KeyEvent.KEYCODE_DPAD_UP && grid.selectedItemPosition in 0 until COLUMNS -> search.requestFocus()
            else -> false
        }
    }
    val centerCategory = menu.categoryCentering()

    // Fills the preview pane; null clears it, and names maps the category id to its display name.
    fun inspect(item: Channel?) {
        setPoster(preview, item?.icon.orEmpty())
        name.text = item?.name.orEmpty()
        info.text = if (item == null) "" else listOfNotNull(
            names[item.category],
            if (favorites.contains(item.id)) "In Favorites" else null,
            if (watched.containsKey(item.id)) "Continue watching" else null,
        ).joinToString("\n")
    }

    // Turns state.category and state.query into shown, refreshes the header and status, and
    // reselects restore or the first cell.
    fun render() {
        if (!loaded) return
        val query = SearchPolicy.normalize(state.query)
        val words = query.split(' ')
        // Pseudo categories and All filter the whole catalog; a real category starts from its
        // grouped list.
        val candidates = if (state.category in listOf("", FAVORITES, CONTINUE, RECENT)) all else byCategory[state.category].orEmpty()
        shown = candidates.filter { item ->
            when (state.category) {
                FAVORITES -> favorites.contains(item.id)
                CONTINUE -> watched.containsKey(item.id)
                "" -> true
                RECENT -> RecentVod.includes(item.added, recentTime)
                else -> item.category == state.category
            } && (query.isEmpty() || SearchPolicy.rank(titles[item.id].orEmpty(), query, words) != null)
        }
        // Recently Added is always newest first whatever the sort, so its sort button is disabled.
        if (state.category == RECENT) shown = shown.sortedByDescending { it.added }
        sortButton.isEnabled = state.category != RECENT
        sortButton.alpha = if (sortButton.isEnabled) 1f else 0.45f
        // In provider order, Continue Watching follows the progress list; for series A, B, A the
        // index map is A→0, B→1.
        if (state.category == CONTINUE && state.sort == 0) shown = shown.sortedBy { watched[it.id] }
        // For example "Favorites · 12", using the section name when the category isn't in groups.
        header.text = "${groups.firstOrNull { it.id == state.category }?.name ?: section} · ${shown.size}"
        status.text = when {
            // A load failure outranks the empty messages and stays shown even when some titles are
            // listed.
            failed != null -> "Could not load $section. $failed. Reopen to retry."
            shown.isEmpty() && state.category == RECENT -> "No titles added in the last 30 days"
            shown.isEmpty() -> "No titles found"
            else -> ""
        }
        status.visibility = if (status.text.isEmpty()) View.GONE else View.VISIBLE
        // An empty grid can't take focus, so D-pad moves skip it.
        grid.isFocusable = shown.isNotEmpty()
        shownTiles.element = shown
        gridAdapter.notifyDataSetChanged()
        // Falls back to position 0; with an empty list getOrNull gives null and the preview is
        // cleared.
        val index = shown.indexOfFirst { it.id == restore }.coerceAtLeast(0)
        grid.setSelection(index)
        inspect(shown.getOrNull(index))
    }

    // Position indexes visible, the category rows left after the category search filter.
    fun select(position: Int) {
        val category = visible.getOrNull(position) ?: return
        // Picking the current category again is ignored, so the grid position isn't reset.
        if (state.category == category.id) return
        state.category = category.id
        menu.setSelection(position)
        (menu.adapter as? BaseAdapter)?.notifyDataSetChanged()
        state.selected = null
        restore = null
        settling.submit { render() }
    }

    fun openGrid() {
        settling.flush()
        // With nothing to show, focus goes to the search field instead.
        if (shown.isNotEmpty()) grid.requestFocus() else search.requestFocus()
    }

    menu.onItemSelectedListener = selectionListener {
        // Only moves made while the menu has focus switch category, so setSelection calls made in
        // code don't trigger it.
        if (menu.hasFocus()) {
            select(it)
            centerCategory()
        }
    }
    menu.setOnItemClickListener { _, _, position, _ -> select(position); openGrid() }
    menu.setOnItemLongClickListener { _, _, position, _ ->
        categoryMenu(kind, visible.getOrNull(position)) { showVodLibrary(kind, state) }
        true
    }
    categorySearch.setOnLongClickListener {
        manageCategories(kind) { showVodLibrary(kind, state) }
        true
    }
    grid.onItemSelectedListener = selectionListener { inspect(shown.getOrNull(it)) }
    // Storing the id lets the rebuild after details reselect this title through restore.
    grid.setOnItemClickListener { _, _, position, _ ->
        shown.getOrNull(position)?.let {
            state.selected = it.id
            showDetails(it, kind) { showVodLibrary(kind, state) }
        }
    }
    // Typing renders at once, not through settling, and drops any saved selection.
    changed(search) { state.query = it; state.selected = null; restore = null; render() }
    // A rebuild with a selected title starts on the grid instead of the menu.
    initialFocus(if (restore == null) menu else grid)
    // The sort is read once here; a later change rebuilds the screen and starts a new job.
    val order = state.sort
    job(
        {
            // A catalog failure is kept as a Result so its message can be shown; requireNotNull
            // throws inside runCatching when no account is set.
            val items = runCatching {
                providerCatalog
                    ?: if (offline) dataCatalog(kind)
                    else net.catalog(requireNotNull(playlist), kind)
            }
            // A category failure just leaves the provider list null; rows are then built only from
            // the items' own categories.
            val provided = runCatching {
                providerCategories
                    ?: if (offline) dataCategories(kind)
                    else net.categories(requireNotNull(playlist), kind)
            }.getOrNull()
            // A failed load becomes an empty list, and hidden categories are removed before
            // indexing.
            val catalog = items
                .getOrDefault(emptyList())
                .filter { visibility.allows(it.category) }
            // Names are normalized once here so each search keystroke only ranks them.
            val searchTitles = catalog.associate { it.id to SearchPolicy.normalize(it.name) }
            val ordered = when (order) {
                1 -> catalog.sortedBy { searchTitles[it.id] }
                2 -> catalog.sortedByDescending { it.added }
                else -> catalog
            }
            Triple(items to provided, searchTitles, ordered)
        },
    ) { (result, searchTitles, ordered) ->
        val (items, provided) = result
        // Runs with the job's result and fills the shared locals that render reads.
        all = ordered
        byCategory = all.groupBy(Channel::category)
        titles = searchTitles
        failed = items.exceptionOrNull()?.providerCatalogFailure()
        // The unfiltered items are cached, so later visibility changes apply to the cached copy on
        // the next open.
        items.getOrNull()?.let { catalogs[kind] = it }
        provided?.let { categories[kind] = it }
        val present = all.groupingBy(Channel::category).eachCount()
        // Drops blank ids, hidden categories and repeated ids, keeping the first of each.
        val supplied = provided.orEmpty().filter { it.id.isNotEmpty() && visibility.allows(it.id) }.distinctBy(Category::id)
        val providedIds = supplied.map(Category::id).toSet()
        // Categories used by items but missing from the provider list get a plain name: id "77"
        // becomes "Category 77".
        val overlays = present.keys.filter { it.isNotEmpty() && it !in providedIds }.map { Category(it, "Category $it") }
        names = (supplied + overlays).associate { it.id to it.name }
        // The four fixed rows come first, then provider categories, then the generated ones.
        groups = listOf(
            Category("", "All $section"),
            Category(RECENT, "Recently Added"),
            Category(CONTINUE, "Continue Watching"),
            Category(FAVORITES, "Favorites"),
        ) + supplied + overlays
        // A saved category that is no longer listed falls back to All.
        if (groups.none { it.id == state.category }) state.category = ""

        fun renderCategories(query: String) {
            // Matches row names against the trimmed category query, ignoring case.
            visible = groups.filter { it.name.contains(query.trim(), ignoreCase = true) }
            menu.adapter = vodRows(visible.map { category ->
                val count = when (category.id) {
                    FAVORITES -> all.count { favorites.contains(it.id) }
                    CONTINUE -> all.count { watched.containsKey(it.id) }
                    "" -> all.size
                    RECENT -> all.count { RecentVod.includes(it.added, recentTime) }
                    else -> present[category.id] ?: 0
                }
                "${category.name}  ·  $count"
            }, 18f) { visible.indexOfFirst { it.id == state.category } }
            menu.setSelection(visible.indexOfFirst { it.id == state.category }.coerceAtLeast(0))
        }

        renderCategories(categorySearch.text.toString())
        // Each edit of the category search rebuilds the rows through the same function.
        changed(categorySearch, ::renderCategories)
        loaded = true; render()
        // Grid focus is moved only when the title to restore is actually shown.
        if (restore != null && shown.any { it.id == restore }) grid.requestFocus()
    }
}

/**
 * Wraps a position callback; losing the selection does nothing.
 */
private fun selectionListener(select: (Int) -> Unit) = object : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        select(position)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}

fun NNActivity.showDetails(item: Channel, kind: String, returnTo: (() -> Unit)? = null) {
    // Without a return action, going back opens the library with fresh state.
    showVodDetails(item, kind, returnTo ?: { showLibrary(kind) })
}

/**
 * cached carries loaded details into rebuilds so they don't fetch again.
 */
private fun NNActivity.showVodDetails(item: Channel, kind: String, returnTo: () -> Unit, cached: VodInfo? = null) {
val movies = kind == "vod"
val current = account
val offline = demo
var details = cached
    // The scene lambda reads details when it runs, so a rebuild after loading reuses the fetched
    // info.
    scene("details", returnTo) { showVodDetails(item, kind, returnTo, details) }

val art = poster(stage, kind, 28, 114, 286, 431)
setPoster(art, item.icon)
stage.place(View(this).apply { background = vodPanel(18f) }, 332, 94, 932, 548)
title(stage, item.name, 348, 108, 900, 92, 40f, true).apply {
    maxLines = 2; ellipsize = TextUtils.TruncateAt.END
}
val facts = title(stage, "", 348, 204, 900, 38, 22f, true, accent)
val plot = title(stage, "Loading details…", 348, 254, 900, 142, 23f, false, Color.LTGRAY).apply {
    gravity = Gravity.TOP; maxLines = 5; ellipsize = TextUtils.TruncateAt.END
}
val cast = title(stage, "", 348, 409, 900, 45, 18f, false, Color.LTGRAY).apply {
    maxLines = 2; ellipsize = TextUtils.TruncateAt.END
}
val message = title(stage, "", 348, 642, 900, 40, 17f, false, Color.LTGRAY)
// Used as the return from playback, so the page is rebuilt with the current details and up-to-date
// resume state.
val reload = { showVodDetails(item, kind, returnTo, details) }
// Worked out once per build; when true the main button says Start over and clears the saved
// progress before playing.
val resumePlayback = movies && resumePoint("movie", item.id) != null
val open = tile(stage, if (!movies) "Seasons & episodes" else if (resumePlayback) "Start over" else "Play movie", "play", 348, 483, 280, 66) {
    if (movies) {
        // A non-blank extension from the details replaces the item's own.
        val playable = item.copy(extension = details?.extension?.takeIf(String::isNotBlank) ?: item.extension)
        if (resumePlayback) clearVodProgress("movie", item.id)
        showFullscreen(playable, "movie", returnTo = reload)
    } else {
        val value = details
        // Details not loaded yet, so the page is rebuilt without cache, which starts a new fetch.
        if (value == null) showVodDetails(item, kind, returnTo)
        else if (value.seasons.isEmpty()) showAppDialog(
            "Episodes unavailable",
            "The provider returned no playable episodes for this title. Try loading the episode list again.",
            "Reload", { showVodDetails(item, kind, returnTo) }, "Back",
        ) else showVodEpisodes(item, value, reload)
    }
}
open.background = loginRow(accent)
val resume = title(stage, "", 644, 483, 302, 66, 19f, true).apply {
    gravity = Gravity.CENTER; background = loginRow(accent); visibility = View.GONE; isFocusable = true
}
val favorite = title(stage, "", 962, 483, 286, 66, 20f, true).apply {
    gravity = Gravity.CENTER; background = loginRow(accent); isFocusable = true
    fun favoriteText() = if (favorite(item, kind)) "\u2605  Remove Favorite" else "\u2606  Add to Favorites"
    text = favoriteText()
    // remember with removeExisting acts as a toggle; the label is read back from favorite()
    // afterwards.
    setOnClickListener { remember(item, kind, removeExisting = true); text = favoriteText() }
}
val trailerButton = tile(stage, "Watch trailer", "play", 348, 567, 280, 58) {
    // Hidden until bind finds a non-blank trailer.
    details?.trailer?.takeIf(String::isNotBlank)?.let { openTrailer(it) }
}
trailerButton.background = loginRow(accent)
trailerButton.visibility = View.GONE
initialFocus(open)
linkRows(listOf(listOf(open, favorite)))

// Stores the details for reload and the scene lambda, then fills the text, resume button and
// trailer button.
fun bind(value: VodInfo) {
    details = value
    trailerButton.visibility = if (value.trailer.isNotBlank()) View.VISIBLE else View.GONE
    setPoster(art, value.poster.ifBlank { item.icon })
    facts.text = value.summary().ifBlank { if (movies) "Movie" else "Series" }
    plot.text = value.plot.ifBlank { "This playlist has no synopsis for this title." }
    cast.text = value.cast.takeIf { it.isNotBlank() }?.let { "Cast · $it" }.orEmpty()
    if (!movies) {
        // Keyed by episode id; a repeated id keeps the last episode.
        val episodes = value.seasons.flatMap(VodSeason::episodes).associateBy { it.item.id }
        message.text = "${value.seasons.size} seasons · ${episodes.size} episodes"
        // Takes the first progress entry for this series whose episode is still listed, so the
        // order of vodProgress decides which one resumes.
        vodProgress().firstOrNull { it.type == "series" && it.seriesId == item.id && it.id in episodes }?.let { point ->
            val episode = episodes.getValue(point.id)
            resume.visibility = View.VISIBLE
            // Category "2" and number 3 give "Resume · S2 E3"; a non-numeric season shows 1 and a
            // missing number shows a dash.
            resume.text = "Resume · S${episode.item.category.toIntOrNull() ?: 1} E${episode.number ?: "–"}"
            resume.setOnClickListener { showFullscreen(episode.item, "series", returnTo = reload, position = point.position, seriesId = item.id) }
        }
    } else resumePoint("movie", item.id)?.let { point -> resume.visibility = View.VISIBLE; resume.text = "Resume · ${resumeTime(point.position)}"
        resume.setOnClickListener { showFullscreen(item.copy(extension = value.extension.ifBlank { item.extension }), "movie", returnTo = reload, position = point.position) } }
    open.isEnabled = true
    // Links the focus rows again with resume and trailer included, now that bind has set whether
    // they are shown.
    linkRows(listOf(listOf(open, resume, favorite), listOf(trailerButton)))
}
if (cached != null) bind(cached) else {
    // A series can't open episodes before details arrive, so focus starts on the favorite button.
    if (!movies) {
        open.isEnabled = false
        initialFocus(favorite)
    }
    job(
        {
            if (offline) {
                // Sample data: no seasons for movies, and for series two seasons of three episodes
                // with ids such as "2-3".
                val episodes = if (movies) emptyList()
                else (1..2).map { season ->
                    VodSeason(
                        season,
                        (1..3).map { number ->
                            VodEpisode(
                                Channel(
                                    id = "$season-$number",
                                    name = "Sample episode $number",
                                    category = "$season"
                                ),
                                number,
                                "Preview synopsis for season $season, episode $number.",
                                "42 min",
                            )
                        },
                    )
                }
                VodInfo(plot = "Preview information for this sample title.", year = "2026", genre = "Drama", seasons = episodes)
            } else net.vodInfo(requireNotNull(current), item, kind)
        },
        ::bind,
        {
            // A movie gets empty details so Play still works; a series turns Open back on, and
            // pressing it fetches again.
            if (movies) bind(VodInfo())
            else {
                open.isEnabled = true
                message.text = "Could not load episodes. Select Seasons & episodes to retry."
            }
            // Set after bind, so it replaces bind's own no-synopsis text.
            plot.text = "Details are unavailable from this playlist."
        },
    )
}
}
private fun NNActivity.showVodEpisodes(
    series: Channel,
    info: VodInfo,
    returnTo: () -> Unit,
    selectedSeason: Int = 0,
    selectedEpisode: String? = null,
) {
    scene("episodes", returnTo) { showVodEpisodes(series, info, returnTo, selectedSeason, selectedEpisode) }
    val seasons = info.seasons
    // Only reached with at least one season, since showVodDetails checks first; coerceIn throws on
    // an empty range.
    var current = selectedSeason.coerceIn(seasons.indices)
    var shown = seasons[current].episodes
    var selected = selectedEpisode
    // Progress keyed by episode id; for a repeated id the last entry wins.
    val watched = vodProgress().filter { it.type == "series" }.associateBy { it.id }
    val groups = list(stage, 20, 116, 239, stage.contentTopOffset + 577)
    val episodes = list(stage, 278, 162, 504, stage.contentTopOffset + 531)
    styleVodList(groups)
    styleVodList(episodes)
val heading=title(stage,"",278,109,504,44,23f,true).apply{
maxLines=1
ellipsize=TextUtils.TruncateAt.END
}
val image = poster(stage, "series", 819, 112, 420, 231)
val name = title(stage, "", 819, 355, 420, 70, 25f, true).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END }
val plot = title(stage, "", 819, 438, 420, 186, 20f, false, Color.LTGRAY).apply { gravity = Gravity.TOP; maxLines = 7; ellipsize = TextUtils.TruncateAt.END }
linkRows(listOf(listOf(groups, episodes)))
groups.wrapList()
episodes.wrapList()
// The lambda marks the current season row as highlighted.
groups.adapter = vodRows(seasons.map { "${it.title}  ·  ${it.episodes.size}" }, 19f) { current }
groups.setSelection(current)
fun inspect(episode: VodEpisode?) {
    // Falls back from the episode icon to the series poster, then to the series channel icon.
    setPoster(image, episode?.item?.icon.orEmpty().ifBlank { info.poster.ifBlank { series.icon } })
    name.text = episode?.item?.name.orEmpty()
    // Duration and synopsis are separated by a blank line, and blank parts are skipped.
    plot.text = episode?.let { listOf(it.duration, it.plot.ifBlank { "No episode synopsis." }).filter(String::isNotBlank).joinToString("\n\n") }.orEmpty()
}
// Swaps in a new adapter for the current season and reselects the remembered episode or the first
// one.
fun render() {
    val season = seasons[current]
    shown = season.episodes
    heading.text = "${season.title} · ${series.name} · ${shown.size} episodes"
    episodes.adapter = vodRows(shown.map { episode ->
        val number = episode.number?.let { "$it. " }.orEmpty()
        val resume = watched[episode.item.id]?.let { "\nResume · ${resumeTime(it.position)}" }.orEmpty()
        number + episode.item.name + resume
    }, 19f)
    val position = shown.indexOfFirst { it.item.id == selected }.coerceAtLeast(0)
    episodes.setSelection(position)
    inspect(shown.getOrNull(position))
}
fun select(position: Int) {
// Reselecting the current season, or an index out of range, is ignored.
if(position==current||position !in seasons.indices)return
current=position
selected=null
(groups.adapter as BaseAdapter).notifyDataSetChanged()
render()
}
// As in the library, only focused moves switch season.
groups.onItemSelectedListener = selectionListener { if (groups.hasFocus()) select(it) }
groups.setOnItemClickListener { _, _, position, _ -> select(position); episodes.requestFocus() }
episodes.onItemSelectedListener = selectionListener { inspect(shown.getOrNull(it)) }
episodes.setOnItemClickListener { _, _, position, _ ->
    shown.getOrNull(position)?.let { selected = it.item.id; playVod(it.item, "series", series.id) { showVodEpisodes(series, info, returnTo, current, selected) } }
}
// A rebuild with a remembered episode starts on the episode list.
initialFocus(if (selectedEpisode == null) groups else episodes)
render()
}
/**
 * With no saved point it plays at once; otherwise choice 0 resumes at the point and choice 1
 * clears progress and starts at 0.
 */
fun NNActivity.playVod(item:Channel,type:String,seriesId:String="",returnTo:()->Unit){
val point=resumePoint(type,item.id)
if(point==null) showFullscreen(item,type,returnTo=returnTo,seriesId=seriesId)
else showChoiceMenu(item.name,listOf("Resume · ${resumeTime(point.position)}","Play from beginning")){
if(it==1)clearVodProgress(type,item.id)
showFullscreen(item,type,returnTo=returnTo,position=if(it==0)point.position else 0L,seriesId=seriesId)
}
}
