/*
 * The app's one activity. It builds the design-size root (ui) with the scaled content stage,
 * holds the state the screens share, and gives them the screen toolkit: scene() swaps screens and
 * keeps their Back action, title/label/tile/list/field/icon place views in design units, and
 * job() runs work off the main thread and hands the result back while the screen is still shown.
 * Remote keys pass through the issue recorder, the channel overlay and the remote shortcuts before
 * Back and the focused view get them.
 */
package com.cyterix.easyplayer

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors

/** Root of the screen: the background waves, the video layer and the scaled stage. */
class ScreenRoot(context: Context, accent: () -> Int, private val resized: () -> Unit) : FrameLayout(context) {
    /** Design size of the stage; 1280x720 unless the screen is an expanded landscape one. */
    var dw = 1280
    var dh = 720
    val portrait get() = height > width
    val waves = Waves(context, accent)
    val videoLayer = FrameLayout(context)
    val stage = ContentStage(context)

    init {
        addView(waves, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(videoLayer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(stage, LayoutParams(dw, dh))
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val (width, height) = DisplayLayout.viewport(w, h, true)
        // Screens are laid out in design units, so a new design size rebuilds the current one.
        if (width != dw || height != dh) post(resized)
        dw = width; dh = height
        val scale = minOf(w / dw.toFloat(), h / dh.toFloat())
        stage.pivotX = 0f; stage.pivotY = 0f
        stage.scaleX = scale; stage.scaleY = scale
        stage.translationX = (w - dw * scale) / 2f
        stage.translationY = (h - dh * scale) / 2f
        stage.layoutParams = LayoutParams(dw, dh)
    }
}

/** Dark themed background; the lower glow can be switched off by screens that fill the bottom. */
class Waves(context: Context, private val accent: () -> Int) : View(context) {
    var showBottom = true
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        val tint = accent()
        paint.shader = LinearGradient(0f, 0f, 0f, height.toFloat(), ThemeGradient.baseTop(tint), ThemeGradient.baseBottom(tint), Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        if (showBottom) {
            paint.shader = LinearGradient(0f, height * .7f, 0f, height.toFloat(), Color.TRANSPARENT, (tint and 0x00ffffff) or 0x22000000, Shader.TileMode.CLAMP)
            canvas.drawRect(0f, height * .7f, width.toFloat(), height.toFloat(), paint)
        }
    }
}

class NNActivity : Activity() {
    var accent: Int = defaultAccent
    lateinit var ui: ScreenRoot
    val stage: ContentStage get() = ui.stage
    lateinit var prefs: SharedPreferences
    val handler = Handler(Looper.getMainLooper())
    val workers: ExecutorService = Executors.newFixedThreadPool(4)
    var screen = ""
    var revision = 0

    // The playlist: preview mode, the signed-in account and the saved ones, the sign-in form.
    var demo = false
    var demoLiveOnly = false
    var account: Account? = null
    var savedAccounts = AccountSnapshot()
    var accountRequest = 0
    var loginBusy = false
    var draftUser = ""
    var draftPassword = ""
    var providers: List<Provider> = emptyList()
    var providerId = ""
    var providerLabel: TextView? = null
    val accountIO: ExecutorService = Executors.newSingleThreadExecutor()
    internal val accountStore by lazy { AccountStore(this) }
    val net = Xtream()

    // Panel config switches.
    var recordingEnabled = false
    var multiviewVisible = true
    var sportsTvBeta = false
    var panelPlayback: JSONObject? = null

    // Loaded content, kept until the playlist changes.
    val catalogs: MutableMap<String, List<Channel>> = ConcurrentHashMap()
    val categories: MutableMap<String, List<Category>> = ConcurrentHashMap()
    val homeCatalogChecked: MutableSet<String> = mutableSetOf()
    val homeCatalogFailures: MutableSet<String> = mutableSetOf()
    val guides: MutableMap<String, Pair<Long, List<Programme>>> = ConcurrentHashMap()
    val artworkLoader = ArtworkLoader()
    var chosenChannel: Channel? = null
    var liveCategory = ""
    var contentUpdateRun: ContentUpdateRun? = null
    var contentUpdateGeneration = 0
    var contentUpdateForeground = false

    // Guide state kept while the app runs.
    var drawerHasFocus = false
    var guideBookmark: GuideBookmark? = null
    var resumeLivePreview: Channel? = null

    // Playback: the full-screen player, its preview surface and return actions.
    var player: ExoPlayer? = null
    var primaryVideo: PlayerView? = null
    var controls: View? = null
    var fullType = ""
    var back: (() -> Unit)? = null
    var playerBackToSportsSources: (() -> Unit)? = null
    var saveVodProgress: (() -> Unit)? = null

    // Multiview: slot to channel, the slot with sound, and the players of the panes.
    val multiChannels: MutableMap<Int, Channel> = mutableMapOf()
    var multiAudio = -1
    val multiPlayers: MutableList<ExoPlayer> = mutableListOf()

    // App updates.
    internal val appUpdates by lazy { AppUpdates(this) }
    // Playback: the remote's channel overlay and the item playing full screen.
    var remoteChannelOverlay: RemoteChannelOverlay? = null
    var fullItem: Channel? = null

    // Settings and diagnostics.
    var settingsSection = "playback"
    var settingsFocusKey: String? = null
    val issueRecorder = IssueRecorder(this)
    private var sceneBack: () -> Unit = {}
    /** Rebuilds the current screen; the player returns to it when its caller names no return. */
    var sceneRebuild: () -> Unit = {}
        private set
    private var preferredFocus: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        ui = ScreenRoot(this, { accent }) { sceneRebuild() }
        setContentView(ui)
        startPanelConfig()
        restoreAccounts()
    }

    override fun onStart() { super.onStart(); contentUpdateForeground = true }

    override fun onResume() { super.onResume(); checkAutomaticContentUpdate() }

    override fun onStop() { super.onStop(); contentUpdateForeground = false }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (!hasFocus) return
        // Back from a dialog or another app: focus returns to the screen's preferred view.
        if (currentFocus == null) preferredFocus?.requestFocus()
        if (screen == "home") appUpdates.offerOnHome()
    }

    override fun onDestroy() {
        stopPlayback()
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        workers.shutdownNow()
    }

    /** Storage key of the current playlist, compared around asynchronous work. */
    fun key(): String = if (demo) "demo" else account?.let(::accountIdentity).orEmpty()

    /** Saved history (newest first) or favorites of the current playlist. */
    fun saved(history: Boolean): List<JSONObject> =
        runCatching { JSONArray(prefs.getString((if (history) "history_" else "favorites_") + key(), "[]")).objects() }.getOrDefault(emptyList())

    fun favorite(item: Channel, type: String): Boolean = saved(false).any { it.optString("type") == type && it.optString("id") == item.id }

    /**
     * Adds the item to history (moved to the front) or to favorites (appended); removeExisting
     * turns adding into a toggle that removes an entry already there.
     */
    fun remember(item: Channel, type: String, history: Boolean = false, removeExisting: Boolean = false) {
        if (demo && history) return
        val items = saved(history)
        val same = { it: JSONObject -> it.optString("type") == type && it.optString("id") == item.id }
        val kept = items.filterNot(same)
        val next = when {
            removeExisting && kept.size != items.size -> kept
            history -> (listOf(entry(item, type)) + kept).take(200)
            kept.size != items.size -> items
            else -> items + entry(item, type)
        }
        prefs.edit().putString((if (history) "history_" else "favorites_") + key(), JSONArray(next).toString()).apply()
    }

    private fun entry(item: Channel, type: String) = JSONObject()
        .put("type", type).put("id", item.id).put("name", item.name).put("category", item.category)
        .put("icon", item.icon).put("extension", item.extension).put("series", item.series).put("epg", item.epgId)
        .put("archive", item.archive).put("archiveDays", item.archiveDays).put("added", item.added)

    /** Rebuilds a playable channel from a saved entry, preferring the loaded catalog's copy. */
    fun channel(item: JSONObject): Channel {
        val kind = when (item.optString("type")) { "live" -> "live"; "series" -> "series"; else -> "vod" }
        catalogs[kind]?.firstOrNull { it.id == item.optString("id") }?.let { return it }
        return Channel(
            item.optString("id"), item.optString("name"), item.optString("category"), item.optString("icon"),
            item.optString("extension", "mp4"), item.optBoolean("series", kind == "series"), item.optString("epg"),
            item.optBoolean("archive"), item.optInt("archiveDays"), item.optLong("added")
        )
    }

    fun playbackToggle(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)

    fun loadArtwork(view: ImageView, url: String) = artworkLoader.load(view, url)

    /** Clears the stage and makes name the current screen, with its Back action and rebuild. */
    fun scene(name: String, back: () -> Unit, rebuild: () -> Unit) {
        stage.removeAllViews()
        ui.setBackgroundColor(Color.TRANSPARENT)
        ui.waves.visibility = View.VISIBLE
        ui.waves.showBottom = true
        ui.waves.invalidate()
        screen = name
        revision++
        sceneBack = back
        sceneRebuild = rebuild
        preferredFocus = null
        ErrorLog.scene = name
    }

    /** Replaces the current screen's Back action. */
    @JvmName("replaceBack")
    fun setBack(action: () -> Unit) { sceneBack = action }

    fun handleBack() = sceneBack()

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) ErrorLog.noteRemote(KeyEvent.keyCodeToString(event.keyCode), event.repeatCount > 0)
        val code = RemoteKeyPolicy.normalize(event.keyCode)
        val key = if (code == event.keyCode) event else KeyEvent(event.downTime, event.eventTime, event.action, code, event.repeatCount, event.metaState)
        val input = issueRecorder.inputStart(event)
        try {
            if (remoteChannelOverlay?.handleKey(key) == true || handleRemoteShortcut(key)) return true
            if (key.keyCode == KeyEvent.KEYCODE_BACK) {
                if (key.action != KeyEvent.ACTION_UP) return true
                // "Hold Back for fullscreen": a held Back on a screen whose preview plays a channel
                // opens that channel full screen; a short press goes back.
                val from = screen
                val held = key.eventTime - key.downTime >= ViewConfiguration.getLongPressTimeout()
                val previewed = chosenChannel?.takeIf { held && from in listOf("live", "guide") && prefs.getBoolean("remote_hold_back", true) && hasLivePlayer(it) }
                if (previewed != null) showFullscreen(previewed, "live", returnTo = { if (from == "live") showLive(true) else showGuide(true) })
                else handleBack()
                return true
            }
            if (key.keyCode == KeyEvent.KEYCODE_MENU && screen == "player") {
                if (key.action == KeyEvent.ACTION_UP) showPlayerOptions()
                return true
            }
            return super.dispatchKeyEvent(key)
        } finally {
            issueRecorder.inputEnd(input)
        }
    }

    fun message(text: String) { Toast.makeText(this, text, Toast.LENGTH_LONG).show() }

    /** Runs work off the main thread; the result is dropped once another screen is shown. */
    fun <T> job(work: () -> T, done: (T) -> Unit) = job(work, done) { message(it) }

    fun <T> job(work: () -> T, done: (T) -> Unit, failed: (String) -> Unit) {
        val token = revision
        workers.execute {
            val result = runCatching(work)
            handler.post {
                if (token != revision || isDestroyed) return@post
                result.fold(done) { failed(it.message ?: it.javaClass.simpleName) }
            }
        }
    }

    fun title(parent: ViewGroup, text: String, x: Int, y: Int, w: Int, h: Int, size: Float, bold: Boolean = false, tone: Int = Color.WHITE): TextView =
        place(parent, label(this, text, size, bold, tone).apply { gravity = Gravity.CENTER_VERTICAL }, x, y, w, h)

    fun label(text: String, size: Float, bold: Boolean = false, color: Int = Color.WHITE): TextView = label(this, text, size, bold, color)

    fun tile(parent: ViewGroup, text: String, icon: String, x: Int, y: Int, w: Int, h: Int, active: Boolean = false, primary: Boolean = false, action: () -> Unit = {}): NNTile =
        place(parent, NNTile(this, text, icon, accent, active, primary).apply { setOnClickListener { action() } }, x, y, w, h)

    fun list(parent: ViewGroup, x: Int, y: Int, w: Int, h: Int): ListView = place(parent, ListView(this).apply {
        isFocusable = true
        divider = null
        selector = focusBackground(accent)
        setDrawSelectorOnTop(false)
        choiceMode = AbsListView.CHOICE_MODE_NONE
    }, x, y, w, h)

    fun adapter(items: List<String>): ListAdapter = object : ArrayAdapter<String>(this, 0, items) {
        override fun getView(position: Int, recycled: View?, parent: ViewGroup): View =
            (recycled as? TextView ?: label(this@NNActivity, "", 22f).apply { setPadding(20, 14, 20, 14) }).apply { text = getItem(position) }
    }

    fun field(parent: ViewGroup, hint: String, icon: String, x: Int, y: Int, w: Int, h: Int, value: String = ""): EditText {
        val row = place(parent, FrameLayout(this).apply { background = panel(MaterialSurfaces.container, MaterialSurfaces.outline, 12f) }, x, y, w, h)
        place(row, NNIcon(this, icon, MaterialSurfaces.onSurfaceVariant), 14, (h - 28) / 2, 28, 28)
        return place(row, EditText(this).apply {
            this.hint = hint
            setText(value)
            isSingleLine = true
            setTextColor(Color.WHITE)
            setHintTextColor(MaterialSurfaces.outline)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, h * .4f)
            background = null
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER_VERTICAL
        }, 56, 0, w - 68, h)
    }

    /** Calls action with the field's text after every edit. */
    fun changed(field: EditText, action: (String) -> Unit) = field.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) = action(s?.toString().orEmpty())
    })

    fun icon(parent: ViewGroup, kind: String, x: Int, y: Int, size: Int, description: String, action: () -> Unit): View =
        place(parent, NNIcon(this, kind).apply {
            contentDescription = description
            isFocusable = true
            isClickable = true
            background = focusBackground(accent, false, size / 2f)
            setOnClickListener { action() }
        }, x, y, size, size)

    /** Focuses the view once the scene is laid out. */
    fun initialFocus(view: View?) {
        preferredFocus = view
        view?.post { view.requestFocus() }
    }

    /** Remembers the view to focus when the screen is rebuilt, without taking focus now. */
    fun setPreferredFocus(view: View?) { preferredFocus = view }

    /**
     * Wraps D-pad moves at the ends of the list; hold (a long OK press or Menu) gets the selected
     * position.
     */
    fun wrapList(list: ListView, hold: ((Int) -> Unit)? = null) {
        list.setOnKeyListener { _, code, event ->
            val count = list.adapter?.count ?: 0
            val at = list.selectedItemPosition
            when {
                event.action != KeyEvent.ACTION_DOWN || count == 0 -> false
                code == KeyEvent.KEYCODE_DPAD_DOWN && at == count - 1 -> { list.setSelection(0); true }
                code == KeyEvent.KEYCODE_DPAD_UP && at == 0 -> { list.rootView.findViewById<View>(list.nextFocusUpId)?.requestFocus() ?: list.setSelection(count - 1); true }
                hold != null && at >= 0 && (code == KeyEvent.KEYCODE_MENU || RemoteKeyPolicy.normalize(code) == KeyEvent.KEYCODE_DPAD_CENTER && event.isLongPress) -> { hold(at); true }
                else -> false
            }
        }
    }

    /** Wraps Down on the last row to the first; Up on the first row goes to toolbar, or wraps. */
    @JvmName("wrapListAbove")
    fun ListView.wrapList(toolbar: View? = null) = setOnKeyListener { _, code, event ->
        val count = adapter?.count ?: 0
        when {
            event.action != KeyEvent.ACTION_DOWN || count == 0 -> false
            code == KeyEvent.KEYCODE_DPAD_DOWN && selectedItemPosition == count - 1 -> { setSelection(0); true }
            code == KeyEvent.KEYCODE_DPAD_UP && selectedItemPosition == 0 -> { if (toolbar != null) toolbar.requestFocus() else setSelection(count - 1); true }
            else -> false
        }
    }

    /** An action that scrolls the selected row to the middle of the list. */
    fun ListView.categoryCentering(): () -> Unit = {
        val at = selectedItemPosition
        val row = selectedView?.height ?: 0
        if (at >= 0 && height > 0) setSelectionFromTop(at, (height - row) / 2)
    }

    /** Links focus between rows of views: left and right within a row, up and down between rows. */
    fun linkRows(rows: List<List<View?>>) {
        val shown = rows.map { row -> row.filterNotNull().filter { it.visibility != View.GONE } }
        shown.flatten().forEach { if (it.id == View.NO_ID) it.id = View.generateViewId() }
        val links = FocusGrid.links(shown.map { row ->
            row.map { FocusNode(it.id, (it.layoutParams as? FrameLayout.LayoutParams)?.let { p -> p.leftMargin + p.width / 2 } ?: it.left + it.width / 2) }
        })
        shown.flatten().forEach { view ->
            links[view.id]?.let {
                view.nextFocusLeftId = it.left; view.nextFocusRightId = it.right
                view.nextFocusUpId = it.up; view.nextFocusDownId = it.down
                view.nextFocusForwardId = it.forward
            }
        }
    }

    fun showHome() {
        stopPlayback()
        scene("home", { finish() }, ::showHome)
        placeBrandLogo(60, 40, 60)
        title(stage, "NN Easy Player", 136, 40, 600, 60, 40f, true, BrandColors.wordmark)
        title(stage, playlistLabel(), ui.dw - 560, 48, 440, 44, 22f, false, MaterialSurfaces.onSurfaceVariant).gravity = Gravity.CENTER_VERTICAL or Gravity.END
        val update = if (account != null) updateContentControl(stage, ui.dw - 104, 48) else null
        // Home tiles: text, glyph, action.
        val large = listOfNotNull<Triple<String, String, () -> Unit>>(
            Triple("Live TV", "live") { showLive() }.takeIf { catalogs["live"]?.isEmpty() != true },
            Triple("TV Guide", "guide") { showGuide(false) },
            Triple("Movies", "vod") { showLibrary("vod") }.takeIf { catalogs["vod"]?.isEmpty() != true },
            Triple("Series", "series") { showLibrary("series") }.takeIf { catalogs["series"]?.isEmpty() != true },
        ).mapIndexed { i, (text, glyph, action) -> homeGlassTile(stage, text, glyph, 60 + i * 295, 150, 275, 220, true, action) }
        val small = listOfNotNull<Triple<String, String, () -> Unit>>(
            Triple("Search", "search") { showSearch() },
            Triple("Favorites", "star") { showSaved(false) },
            Triple("History", "stack") { showSaved(true) },
            Triple("Multiview", "multi") { showMultiview() }.takeIf { multiviewVisible },
            Triple("Playlists", "user") { showPlaylists() },
            Triple("Sports", "sports") { showSports() }.takeIf { sportsAvailable() && prefs.getBoolean(sportsPreferencePrefix() + "show_on_home", true) },
            Triple("Settings", "settings") { showSettings() },
        )
        val rows = small.chunked(4).mapIndexed { row, tiles ->
            tiles.mapIndexed { i, (text, glyph, action) -> homeGlassTile(stage, text, glyph, 60 + i * 295, 400 + row * 100, 275, 80, false, action) }
        }
        linkRows(listOf(listOfNotNull(update), large) + rows)
        initialFocus(large.first())
    }
}
