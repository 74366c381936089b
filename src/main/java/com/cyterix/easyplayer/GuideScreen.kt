/*
 * Builds the TV guide screen: the category drawer (search box and category list) on the left, the
 * detail panel and the preview above, the channel-by-time grid below with its time ticks and
 * now-line. It creates the views and the shared Ref holders, then wires the pieces of Guide.kt,
 * GuideSelection.kt, GuideLoading.kt, GuideDrawer.kt and GuideHandlers.kt to them in order: grid
 * adapter, channel options, visible-row loading, keys and focus, category list and search,
 * preview, the leave bookmark and the live data load.
 */
package com.cyterix.easyplayer

import android.animation.ValueAnimator
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Wraps a value in a Kotlin Ref.ObjectRef so the lambdas and helper functions below share one
 * mutable box, and a write to element through one holder is seen by every other holder of the same
 * ref.
 */
private fun <T> ref(value: T) = Ref.ObjectRef<T>().apply { element = value }

/**
 * Builds the guide views and wires every handler. returnToPlayback picks the entry path: it
 * chooses activeOnEntry, decides whether a bookmark's start time is reused, and sets the default
 * drawer state when there is no bookmark.
 */
fun NNActivity.showGuide(returnToPlayback: Boolean = false) {
    val activity = this
    // Read before the old screen is cleared: clearing it records a new bookmark (the leave hook
    // below), and a caller that dropped the bookmark wants a fresh guide.
    val bookmark = guideBookmark?.takeIf { it.account == key() }
    // back starts as a plain goHome and is replaced further down by showGuideBackPressed once the
    // drawer pieces exist.
    val back = ref<() -> Unit> { goHome(activity) }
    // The back action passed to scene reads back.element each time it runs, so the later
    // replacement takes effect without registering the scene again.
    scene("guide", { back.element() }) { reshowGuide(activity, returnToPlayback) }
    // A bookmark carries its own category.
    bookmark?.let { liveCategory = it.category }
    val showHistory = showLiveHistory()
    val categoryRule = categoryVisibility("live")
    // With returnToPlayback, chosenChannel is preferred and resumeLivePreview is the fallback. On
    // entry from home this is always null.
    val activeOnEntry: Channel? = if (returnToPlayback) chosenChannel ?: resumeLivePreview else null
    // Integer division rounds the current time down to a multiple of 1,800,000 ms (30 minutes).
    // For example, 1,000,000,000 / 1,800,000 = 555, which gives 999,000,000. A bookmark's start is
    // reused only when returning to playback.
    val start = bookmark?.takeIf { returnToPlayback }?.start ?: (System.currentTimeMillis() / 1_800_000L * 1_800_000L)
    // Formats the tick labels below and is passed to the drawer and key handlers along with
    // nowLabel and date.
    val fmt = SimpleDateFormat("h:mm a", Locale.getDefault())

    // Layout in design pixels.
    val width = ui.dw; val height = ui.dh
    // The drawer slides by its full width when it opens or closes.
    val sideWidth = 300; val drawerTravel = sideWidth
    val categoryHeight = guideNameRowHeight(GuideTextSize.CATEGORY, 48)
    val categoryText = guideText(GuideTextSize.CATEGORY, 20f)
    val channelText = guideText(GuideTextSize.CHANNEL, 19f)
    val programmeText = guideText(GuideTextSize.PROGRAMME, 17f)
    val rowHeight = guideNameRowHeight(GuideTextSize.CHANNEL, 62)
    // Programme cells begin 6 px right of the 260 px channel column.
    val channelWidth = 260; val programmeX = channelWidth + 6
    // The grid starts 10 px right of the drawer, and the rows from gridY downward are the grid.
    val gridX = sideWidth + 10; val gridY = 320; val previewWidth = 384
    // Worked example for a width of 1920: previewX = 1920 - 20 - 384 = 1516, detailWidth = 1516 -
    // 16 - 310 = 1190, baseTimelineWidth = 1920 - 20 - 310 - 266 = 1324, timelineX = 576 and
    // rightEdge = 1900.
    val previewX = width - 20 - previewWidth
    val detailWidth = previewX - 16 - gridX
    val baseTimelineWidth = width - 20 - gridX - programmeX
    val timelineX = gridX + programmeX; val rightEdge = timelineX + baseTimelineWidth

    // Detail panel and preview.
    val logo = stage.place(ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }, gridX, 20, 96, 60)
    // The star sits just right of the 96 px logo. channelName starts at gridX + 142, which is
    // clear of the star's right edge at gridX + 134.
    val star = stage.place(NNIcon(this, "star", accent), gridX + 106, 36, 28, 28)
    val channelName = title(stage, "", gridX + 142, 20, detailWidth - 142, 60, 26f, true).apply { maxLines = 1 }
    val programmeTitle = title(stage, "", gridX, 90, detailWidth, 38, 22f, true).apply { maxLines = 1 }
    val timing = title(stage, "", gridX, 130, 260, 28, 17f, false, MaterialSurfaces.onSurfaceVariant)
    val duration = title(stage, "", gridX + 270, 130, 120, 28, 17f, false, MaterialSurfaces.onSurfaceVariant)
    // With max = 1000 the bar is set in thousandths of the programme's length rather than in
    // percent.
    val progress = stage.place(ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 1000 }, gridX, 164, detailWidth, 6)
    val description = title(stage, "", gridX, 178, detailWidth, 64, 16f).apply { maxLines = 3; gravity = Gravity.TOP }
    val next = title(stage, "", gridX, 246, detailWidth, 26, 16f, false, MaterialSurfaces.onSurfaceVariant).apply { maxLines = 1 }
    // The preview is focusable and clickable so D-pad focus can land on it and its key and click
    // listeners below can fire.
    val preview = stage.place(FrameLayout(this).apply { isFocusable = true; isClickable = true; background = guideDarkPanel(12f); contentDescription = "Preview" }, previewX, 20, previewWidth, 216)
    // The date is right-aligned in the strip directly under the 216 px preview.
    val date = title(stage, "", previewX, 240, previewWidth, 48, 16f).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }

    // Timeline, grid and now marker.
    val ticks = List(4) { i -> title(stage, fmt.format(Date(start + i * 1_800_000L)), timelineX, gridY - 34, 90, 26, 15f, false, MaterialSurfaces.onSurfaceVariant) }
    // A 1 px divider 6 px above the grid that spans the channel column and the timeline.
    val rule = stage.place(View(this).apply { setBackgroundColor(MaterialSurfaces.outlineVariant) }, gridX, gridY - 6, programmeX + baseTimelineWidth, 1)
    // The grid fills the height from gridY down to 10 px above the bottom.
    val rows = stage.place(GuideGridView(this, rowHeight), gridX, gridY, programmeX + baseTimelineWidth, height - gridY - 10)
    // Overlays the top of the grid. showGuideUpdateEmpty receives it together with shown through
    // updateEmpty.
    val loading = title(stage, "Loading channels…", gridX, gridY + 20, programmeX + baseTimelineWidth, 40, 18f).apply { gravity = Gravity.CENTER }
    // The now marker starts at the left edge of the timeline and is handed to the drawer and key
    // handlers for positioning.
    val nowLine = stage.place(View(this).apply { setBackgroundColor(accent) }, timelineX, gridY - 8, 2, height - gridY)
    // The 10 px dot is shifted 5 px left so its centre lines up with the 2 px now-line.
    val nowDot = stage.place(View(this).apply { background = panel(accent, 0, 5f) }, timelineX - 5, gridY - 13, 10, 10)
    val nowLabel = title(stage, "", timelineX, gridY - 40, 82, 24, 14f)

    // Category drawer.
    val panel = stage.place(FrameLayout(this).apply { background = guideDarkPanel(0f) }, 0, 0, sideWidth, height)
    // The search field and category list live inside the drawer panel, so both move with it.
    val search = field(panel, "Categories", "search", 12, 16, sideWidth - 24, 48)
    // The search field's parent is cast to FrameLayout so its box can take the accent background
    // and receive focus styling in showGuideSearchFocusChanged.
    val searchBox = search.parent as FrameLayout
    searchBox.background = guideSearchBackground(accent)
    // The list starts at y 76, which is 12 px below the 48 px search field placed at y 16.
    val cats = list(panel, 10, 76, sideWidth - 10, height - 86)
    // Right from the drawer goes to the grid, not to the preview level with the top rows.
    cats.nextFocusRightId = rows.id

    // These views are shifted or resized when the drawer opens or closes. They are passed together
    // with original to every drawer handler.
    val moving = listOf<View>(logo, star, channelName, programmeTitle, timing, duration, progress, description, next, rule, rows, loading)
    // Records each view's starting leftMargin, width and topMargin. The cast holds because every
    // one of these views was placed on stage as a FrameLayout child.
    val original = moving.associateWith { (it.layoutParams as FrameLayout.LayoutParams).let { p -> Triple(p.leftMargin, p.width, p.topMargin) } }

    // Shared state.
    val shown = ref<List<Channel>>(emptyList())
    val all = ref<List<Channel>>(emptyList())
    val channelsByCategory = ref<Map<String, List<Channel>>>(emptyMap())
    val choices = ref<List<Category>>(emptyList())
    // pressColumn and the press refs below track a key press on the grid so that a long press can
    // be told apart from a short one.
    val navigationIndex = Ref.IntRef(); val navigationColumn = Ref.IntRef(); val pressColumn = Ref.IntRef()
    val inspected = ref<Channel?>(null); val playing = ref<Channel?>(null)
    val selectedProgramme = ref<Programme?>(null)
    // 5,400,000 ms is 90 minutes, the span covered by the four half-hour ticks starting at start.
    val windowDuration = Ref.LongRef().apply { element = 5_400_000L }
    // Starts at the full width. The drawer handlers get baseTimelineWidth too, so they can change
    // this value and restore it.
    val timelineWidth = Ref.IntRef().apply { element = baseTimelineWidth }
    val panelOffset = Ref.FloatRef()
    val categoriesOpen = Ref.BooleanRef()
    val categoryAnimator = ref<ValueAnimator?>(null)
    // Set while one guide batch is in flight. The done and failed callbacks clear it before asking
    // for the next batch.
    val guideRequestRunning = Ref.BooleanRef()
    val pressChannel = ref<String?>(null)
    val pressOpened = Ref.BooleanRef()
    // These refs start as no-op functions so any call made before the real lambdas are assigned
    // does nothing instead of failing. Holders such as the grid adapter keep the ref itself, so
    // they pick up later assignments.
    val selectRow = ref<(Int, Int) -> Unit>(::ignoreCellSelection)
    val channelOptions = ref<(Channel) -> Unit>(::ignoreChannel)
    val cancelGuidePress = ref<() -> Unit>(::noAction)
    val enterGrid = ref<() -> Unit>(::noAction)
    val updateEmpty = ref<() -> Unit>(::noAction)
    // The programme cache keyed by channel id. Batch results are merged into it.
    val local = mutableMapOf<String, List<Programme>>()
    // Ids of channels whose guide batch has finished, whether it succeeded or failed.
    val checkedXml = mutableSetOf<String>()
    val categoryWork = SettledNavigation(cats)

    // The long-press runnable is built once and handed to the press cancel and key handlers, so
    // the same instance can be posted and removed.
    val longPress = Runnable { showGuideLongPressFired(shown, navigationIndex, activity, rows, pressChannel, pressOpened, channelOptions) }
    // This must be set before the key, focus and detach handlers below run, because they call it
    // through the ref.
    cancelGuidePress.element = { showGuideCancelPress(activity, longPress, pressChannel, pressOpened) }

    // The adapter receives the refs, not their current values, so it reads the latest shown,
    // selection and window on every bind.
    val grid = GuideGridAdapter(shown, activity, channelWidth, rowHeight, navigationIndex, programmeX, timelineWidth, selectRow, playing, preview, previewWidth,
        inspected, selectedProgramme, local, channelName, programmeTitle, timing, duration, progress, description, next, logo, star, channelOptions,
        channelText, start, windowDuration, programmeText)
    rows.adapter = grid
    // Assigned after the adapter exists. The adapter calls it through selectRow, which gives it
    // access to rows and navigationColumn.
    selectRow.element = { row, column -> selectFromGrid(shown, navigationIndex, navigationColumn, rows, local, start, windowDuration, timelineWidth, inspected, selectedProgramme, preview, channelName, programmeTitle, timing, duration, progress, description, next, logo, activity, star, row, column) }
    // showGuideChannelOptions returns the handler to store. Its parameters include the category
    // list and search field, so an option can rebuild the category rows.
    channelOptions.element = showGuideChannelOptions(activity, search, navigationIndex, shown, choices, all, cats, showHistory, categoryHeight, sideWidth, categoryText, channelsByCategory, navigationColumn, rows, updateEmpty,
        inspected, selectedProgramme, channelName, programmeTitle, timing, duration, description, next, progress, logo, star, local, start, windowDuration, timelineWidth, preview, guideRequestRunning, checkedXml)
    // Scrolling the grid triggers batch requests for newly visible rows through the same state as
    // the done and failed callbacks.
    rows.onVisibleRowsChanged = showGuideVisibleRowsChanged(guideRequestRunning, shown, rows, activity, start, checkedXml, local, navigationIndex, inspected, navigationColumn, windowDuration, timelineWidth, selectedProgramme, preview,
        channelName, programmeTitle, timing, duration, progress, description, next, logo, star)

    // The listener returns showGuideKeyEvent's result, which decides whether the grid consumes the
    // key.
    rows.setOnKeyListener { _, _, event ->
        showGuideKeyEvent(rows, cancelGuidePress, shown, navigationIndex, pressChannel, pressColumn, navigationColumn, activity, longPress, pressOpened, channelOptions,
            local, start, windowDuration, timelineWidth, playing, preview, previewWidth, inspected, selectedProgramme, channelName, programmeTitle, timing, duration, progress, description, next, logo, star,
            categoryWork, categoriesOpen, cats, categoryAnimator, panel, drawerTravel, panelOffset, baseTimelineWidth, choices, loading, rule, moving, ticks,
            programmeX, original, timelineX, rightEdge, nowLine, nowDot, nowLabel, fmt, date, grid, event)
    }
    // enterGrid closes the drawer and is run from the grid and preview focus handlers.
    enterGrid.element = {
        showGuideHideCategories(categoriesOpen, categoryWork, cats, categoryAnimator, activity, panel, drawerTravel, panelOffset, timelineWidth, windowDuration, baseTimelineWidth,
            choices, rows, loading, channelName, programmeTitle, progress, description, next, rule, moving, ticks,
            programmeX, original, timelineX, start, rightEdge, nowLine, nowDot, nowLabel, fmt, date, shown, navigationIndex, navigationColumn, grid, local)
    }
    rows.setOnFocusChangeListener { view, focused ->
        showGuideGridFocusChanged(cancelGuidePress, enterGrid, navigationIndex, navigationColumn, shown, rows, local, start, windowDuration, timelineWidth, inspected, selectedProgramme, preview,
            channelName, programmeTitle, timing, duration, progress, description, next, logo, activity, star, grid, view, focused)
    }
    // Replaces the goHome default, so the scene's back action is now handled by
    // showGuideBackPressed.
    back.element = {
        showGuideBackPressed(categoriesOpen, activity, categoryWork, cats, categoryAnimator, panel, drawerTravel, panelOffset, timelineWidth, windowDuration, baseTimelineWidth,
            choices, rows, loading, channelName, programmeTitle, progress, description, next, rule, moving, ticks,
            programmeX, original, timelineX, start, rightEdge, nowLine, nowDot, nowLabel, fmt, date, shown, navigationIndex, navigationColumn, grid, local)
    }

    // Moving the selection in the category list goes through GuideCategorySelectionListener, which
    // gets categoryWork and the list's centering helper.
    cats.onItemSelectedListener = GuideCategorySelectionListener(cats, categoriesOpen, cats.categoryCentering(), choices, activity, categoryWork, shown, all, channelsByCategory, navigationIndex, navigationColumn, rows, updateEmpty,
        inspected, selectedProgramme, channelName, programmeTitle, timing, duration, description, next, progress, logo, star, local, start, windowDuration, timelineWidth, preview, guideRequestRunning, checkedXml)
    // A click gets the drawer geometry as well as the render state, so it can switch category and
    // change the drawer in one call.
    cats.setOnItemClickListener { parent, view, position, id ->
        showGuideCategoryClicked(choices, activity, cats, categoryWork, shown, all, channelsByCategory, navigationIndex, navigationColumn, rows, updateEmpty, inspected, selectedProgramme,
            channelName, programmeTitle, timing, duration, description, next, progress, logo, star, local, start, windowDuration, timelineWidth, preview, guideRequestRunning, checkedXml,
            categoriesOpen, categoryAnimator, panel, drawerTravel, panelOffset, baseTimelineWidth, loading, rule, moving, ticks, programmeX, original, timelineX, rightEdge, nowLine, nowDot, nowLabel, fmt, date, grid, parent, view, position, id)
    }
    cats.setOnItemLongClickListener { parent, view, position, id -> showGuideCategoryLongClicked(activity, choices, parent, view, position, id) }
    search.setOnLongClickListener { showGuideSearchLongClicked(activity, it) }
    // Each change of the search text refilters the category rows through showGuideCategoryRows,
    // using the same counts inputs as the first build.
    changed(search) { showGuideSearchChanged(choices, activity, all, cats, showHistory, categoryHeight, sideWidth, categoryText, it) }
    cats.setOnFocusChangeListener { view, focus ->
        showGuideCategoriesFocusChanged(activity, categoriesOpen, cats, choices, categoryWork, shown, all, channelsByCategory, navigationIndex, navigationColumn, rows, updateEmpty, inspected, selectedProgramme,
            channelName, programmeTitle, timing, duration, description, next, progress, logo, star, local, start, windowDuration, timelineWidth, preview, guideRequestRunning, checkedXml, view, focus)
    }
    search.setOnFocusChangeListener { view, hasFocus -> showGuideSearchFocusChanged(activity, searchBox, view, hasFocus) }
    // A local lambda shared by the preview's Left key and the end of the catalog load.
    val openCategories = {
        showGuideOpenCategories(categoryWork, categoriesOpen, cats, categoryAnimator, activity, panel, drawerTravel, panelOffset, timelineWidth, windowDuration, baseTimelineWidth,
            choices, rows, loading, channelName, programmeTitle, progress, description, next, rule, moving, ticks,
            programmeX, original, timelineX, start, rightEdge, nowLine, nowDot, nowLabel, fmt, date, shown, navigationIndex, navigationColumn, grid, local)
    }
    // Nothing lies left of the preview but the drawer, so Left there opens it.
    preview.setOnKeyListener { _, code, event ->
        (code == KeyEvent.KEYCODE_DPAD_LEFT).also { if (it && event.action == KeyEvent.ACTION_DOWN) openCategories() }
    }
    preview.setOnClickListener { showGuidePreviewClicked(playing, activity, it) }
    preview.setOnFocusChangeListener { view, hasFocus -> showGuidePreviewFocusChanged(enterGrid, view, hasFocus) }
    // The real empty-state handler is assigned last, after every view it touches exists.
    updateEmpty.element = { showGuideUpdateEmpty(loading, shown) }

    // The drawer starts as the bookmark left it; without one it is open from home and closed from
    // playback. The flag starts opposite so the first call applies the geometry.
    val open = bookmark?.categoriesOpen ?: !returnToPlayback
    categoriesOpen.element = !open
    // Applies the drawer geometry once at startup. Because the flag was set to the opposite value
    // just above, this call sees a change and lays the views out.
    showGuideSetCategories(categoryWork, categoriesOpen, cats, categoryAnimator, activity, panel, drawerTravel, panelOffset, timelineWidth, windowDuration, baseTimelineWidth, choices,
        rows, loading, channelName, programmeTitle, progress, description, next, rule, moving, ticks, programmeX, original, timelineX, start, rightEdge, nowLine, nowDot, nowLabel, fmt, date,
        shown, navigationIndex, navigationColumn, grid, local, open, true, false)

    // Leaving the guide (the stage is cleared) records the bookmark.
    rows.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        // Attaching needs no action. Only detaching matters here.
        override fun onViewAttachedToWindow(v: View) = Unit
        // Detaching the grid saves the bookmark through showGuideSaveBookmark. showGuide reads
        // that bookmark the next time it runs.
        override fun onViewDetachedFromWindow(v: View) = showGuideSaveBookmark(cancelGuidePress, activity, shown, navigationIndex, navigationColumn, rows, categoriesOpen, start, cats, categoryAnimator)
    })

    // The catalog is loaded by job. On success showGuideCatalogLoaded fills all,
    // channelsByCategory, choices and shown from the result. On failure showGuideLoadFailed
    // receives the loading label and the error.
    job({ showGuideLoadCatalog(activity) }, {
        showGuideCatalogLoaded(activity, all, channelsByCategory, categoryRule, returnToPlayback, bookmark, showHistory, shown, cats, rows, activeOnEntry, choices, categoryHeight, sideWidth, categoryText,
            navigationIndex, navigationColumn, updateEmpty, inspected, selectedProgramme, channelName, programmeTitle, timing, duration, description, next, progress, logo, star, local, start,
            windowDuration, timelineWidth, preview, guideRequestRunning, checkedXml, playing, previewWidth, it)
        // The list can take focus only now that it has rows.
        if (categoriesOpen.element) openCategories()
    }) { showGuideLoadFailed(loading, it) }
}
