/*
 * The full-screen player. showFullscreen plays a live channel, a movie or episode, a catch-up
 * programme or a recording file over the whole screen (or hands the address to the external
 * player chosen in Settings), keeps a guide preview's player when it already plays the channel,
 * and returns where the caller asked on Back, releasing the player. showControls draws the control
 * bar over the video when OK is pressed; Back hides it before it leaves.
 */
package com.cyterix.easyplayer

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import java.io.File

private const val CATCHER = "player_catcher"

/**
 * builtIn keeps the playback in the app even when Settings names an external player. Back runs
 * the sports return (kept across remote zapping with forceReturn), else returnTo or onBack, else
 * the screen that opened the player.
 */
fun NNActivity.showFullscreen(
    item: Channel,
    type: String,
    builtIn: Boolean = false,
    programme: Programme? = null,
    returnTo: (() -> Unit)? = null,
    onBack: (() -> Unit)? = null,
    position: Long = 0L,
    seriesId: String = "",
    recordingPath: File? = null,
    backToSportsSources: (() -> Unit)? = null,
    forceReturn: Boolean = false,
    overlayTitle: String = ""
) {
    val live = type == "live"
    val current = account
    // The first address plays; catch-up keeps the other two as fallbacks.
    val urls = when {
        recordingPath != null -> listOf(Uri.fromFile(recordingPath).toString())
        demo || current == null -> emptyList()
        type == "catchup" -> programme?.let {
            CatchupPolicy.urls(current, item, it, position, prefs.getBoolean("catchup_server_time", false))
        }.orEmpty()
        else -> listOf(streamUrl(item, type))
    }
    val url = urls.firstOrNull()
    if (!builtIn && url != null && type in listOf("live", "movie", "series") && openExternally(url, live)) {
        remember(item, type, history = true)
        return
    }
    val old = player
    val reusable = live && url != null && old != null && LivePlaybackIdentity.canReuse(
        chosenChannel?.id, item.id, old.currentMediaItem?.localConfiguration?.uri?.toString(), url
    )
    val keepHost = RemotePlaybackPolicy.retainHost(live, screen == "player" && fullType == "live", old != null, reusable)
    val opener = sceneRebuild
    if (!reusable) stopPlayback(keepHost)
    scene("player", { playerBack() }, { showControls() })
    ui.waves.visibility = View.GONE
    remoteChannelOverlay = null
    fullType = type
    fullItem = item
    if (live) chosenChannel = item
    back = returnTo ?: onBack ?: opener
    playerBackToSportsSources = backToSportsSources ?: onBack.takeIf { forceReturn }
    val catcher = place(stage, PlayerCatcher(this), 0, 0, ui.dw, ui.dh)
    val video = liveVideoSurface(null)
    primaryVideo = video
    when {
        url == null -> title(stage, if (demo) "Preview mode - no stream" else "Sign in to a playlist to play this", 0, ui.dh / 2 - 40, ui.dw, 80, 28f, true)
            .gravity = Gravity.CENTER
        reusable -> video.player = old
        else -> {
            val fallbacks = urls.drop(1).toMutableList()
            val stream = newPlayer(live, if (fallbacks.isEmpty()) null else { _ -> fallbacks.removeFirstOrNull()?.let(MediaItem::fromUri) })
            player = stream
            video.player = stream
            installPlaybackFeedback(video, stream)
            configureCaptions(stream, captionKey(item, type))
            stream.setMediaItem(MediaItem.fromUri(url), if (type == "movie" || type == "series") position.coerceAtLeast(0L) else 0L)
            stream.prepare()
            stream.play()
            if (live) watchLive(stream, video, item, true)
            if (type == "movie" || type == "series") {
                trackVodProgress(stream, item, type, seriesId)
                remember(item, type, history = true)
            }
        }
    }
    catcher.stream = player
    if (overlayTitle.isNotEmpty()) title(stage, overlayTitle, 40, 24, ui.dw - 80, 56, 24f, true).apply {
        background = glassPanel(16f, true)
        setPadding(20, 0, 20, 0)
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }
    initialFocus(catcher)
}

/**
 * Covers the player screen and takes OK while the controls are hidden. When the screen is left
 * another way than Back (the guide, Recordings), the player it showed is released, unless the
 * guide preview took it over.
 */
private class PlayerCatcher(private val activity: NNActivity) : View(activity) {
    var stream: ExoPlayer? = null
    private val gesture = RemoteConfirmGesture()

    init {
        tag = CATCHER
        isFocusable = true
        isClickable = true
        setOnClickListener { activity.showControls() }
        setOnKeyListener { _, code, event ->
            if (RemoteKeyPolicy.normalize(code) != KeyEvent.KEYCODE_DPAD_CENTER && code != KeyEvent.KEYCODE_ENTER) return@setOnKeyListener false
            if (event.action == KeyEvent.ACTION_DOWN) gesture.down(activity.screen == "player", event.repeatCount)
            else if (event.action == KeyEvent.ACTION_UP && gesture.up(event.isCanceled)) activity.showControls()
            true
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        val shown = stream ?: return
        activity.handler.post {
            if (activity.screen != "player" && activity.player === shown && activity.fullType.isNotEmpty()) activity.stopPlayback()
        }
    }
}

/** Hands the address to VLC or MX Player when Settings chose one; false keeps it in the app. */
private fun NNActivity.openExternally(url: String, live: Boolean): Boolean {
    val app = when (prefs.getString(if (live) "player_live" else "player_vod", "exo")) {
        "vlc" -> "org.videolan.vlc"
        "mx" -> "com.mxtech.videoplayer.ad"
        else -> return false
    }
    return try {
        startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*").setPackage(app))
        true
    } catch (e: ActivityNotFoundException) {
        message("The external player is not installed; playing in the app.")
        false
    }
}

private fun NNActivity.hideControls() {
    controls?.visibility = View.GONE
    stage.findViewWithTag<View>(CATCHER)?.requestFocus()
}

/** Back hides the controls first; then the player is released and the return action runs. */
private fun NNActivity.playerBack() {
    if (controls?.visibility == View.VISIBLE) return hideControls()
    val target = playerBackToSportsSources ?: back
    stopPlayback()
    if (target != null) target() else showHome()
}

fun NNActivity.showControls() = showControls(0)

/**
 * The control bar: title, stream details and the buttons of this kind of playback; Left and
 * Right move between the buttons and the focused one is named under them.
 */
private fun NNActivity.showControls(focus: Int) {
    if (screen != "player") return
    val item = fullItem ?: return
    val type = fullType
    val live = type == "live"
    val stream = player
    controls?.let { (it.parent as? ViewGroup)?.removeView(it) }
    val width = ui.dw - 80
    val bar = place(stage, FrameLayout(this).apply { background = glassPanel(22f, true) }, 40, ui.dh - 200, width, 170)
    controls = bar
    title(bar, item.name, 28, 12, width - 56, 42, 26f, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
    val details = listOfNotNull(
        if (live) "LIVE" else if (type == "catchup") "CATCH-UP" else null,
        stream?.takeIf { !live && it.duration > 0 }?.let { resumeTime(it.currentPosition) + " / " + resumeTime(it.duration) },
        streamSummary().ifEmpty { null }
    ).joinToString("  •  ")
    title(bar, details, 28, 54, width - 56, 30, 18f, false, MaterialSurfaces.onSurfaceVariant)
    val key = captionKey(item, type)
    val sizing = listOf("Fill", "Fit", "Zoom / crop")[pictureSizingIndex()]
    val buttons = mutableListOf<Triple<String, String, () -> Unit>>()
    if (!live && stream != null) {
        buttons += Triple("rewind", "Back 10 seconds") { stream.seekTo((stream.currentPosition - 10_000L).coerceAtLeast(0L)); showControls(0) }
        val playing = stream.playWhenReady
        buttons += Triple(if (playing) "pause" else "play", if (playing) "Pause" else "Play") {
            if (playing) stream.pause() else stream.play()
            showControls(1)
        }
    }
    if (live) {
        buttons += Triple("list", "Channel list") { showRemoteChannels() }
        buttons += Triple("guide", "TV Guide") { showGuide(true) }
    }
    buttons += Triple("cc", "Captions · " + captionChoiceLabel(key)) { chooseCaptions(key) }
    buttons += Triple("aspect", "Picture sizing · $sizing") { choosePictureSizing() }
    if (live && recordingEnabled && !demo) buttons += Triple("record", "Record") { recordingOptions(item) { showControls() } }
    val hint = title(bar, "", 40 + buttons.size * 76, 100, width - 80 - buttons.size * 76, 56, 20f)
    val views = buttons.mapIndexed { i, (kind, description, action) ->
        icon(bar, kind, 28 + i * 76, 100, 56, description, action).apply {
            setOnFocusChangeListener { _, has -> if (has) hint.text = description }
        }
    }
    views.forEachIndexed { i, view ->
        view.setOnKeyListener { _, code, event ->
            when (code) {
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (event.action == KeyEvent.ACTION_DOWN)
                        views[PlayerControlNavigation.move(i, if (code == KeyEvent.KEYCODE_DPAD_LEFT) -1 else 1, views.size)].requestFocus()
                    true
                }
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> true
                else -> false
            }
        }
    }
    views.getOrNull(focus.coerceIn(0, views.size - 1))?.let {
        initialFocus(it)
        it.requestFocus()
    }
}

/**
 * MENU in full screen: a side sheet of the actions that apply to what plays, in SheetActionOrder.
 * Reconnect reloads the stream as the recovery path does: live at its default position, a video
 * where it was.
 */
@OptIn(UnstableApi::class)
internal fun NNActivity.showPlayerOptions() {
    val item = fullItem ?: return
    val type = fullType
    val actions = mutableListOf(SheetAction("Picture size") { choosePictureSizing() })
    if (type == "live" && recordingEnabled && !demo) actions += SheetAction("Record") { recordingOptions(item) { showControls() } }
    player?.let { stream ->
        val key = captionKey(item, type)
        actions += SheetAction("Subtitles", captionChoiceLabel(key)) { chooseCaptions(key) }
        val audio = stream.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
            .flatMap { group -> (0 until group.length).filter(group::isTrackSupported).map { group to it } }
        if (audio.isNotEmpty()) actions += SheetAction("Audio track") {
            showSideSheet("Audio track", audio.mapIndexed { i, (group, index) ->
                SheetAction((if (group.isTrackSelected(index)) "✓  " else "") + captionLabel(group.getTrackFormat(index), i)) {
                    if (player === stream) stream.trackSelectionParameters = stream.trackSelectionParameters.buildUpon()
                        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index)).build()
                }
            })
        }
        stream.currentMediaItem?.let { media ->
            actions += SheetAction("Reconnect stream") {
                if (player !== stream) return@SheetAction
                if (type == "live") stream.setMediaItem(media) else stream.setMediaItem(media, stream.currentPosition.coerceAtLeast(0L))
                stream.prepare()
            }
        }
        streamSummary().ifEmpty { null }?.let { actions += SheetAction("Stream information", it) { showControls() } }
    }
    showSideSheet(item.name, actions.sortedWith(SheetActionOrder()))
}

/** Fill, Fit or Zoom for the full-screen picture; the choice is kept for later playback. */
private fun NNActivity.choosePictureSizing() {
    val current = pictureSizingIndex()
    val names = listOf("Fill screen (stretch, no cropping)", "Fit (original proportions)", "Zoom / crop")
    showSideSheet("Picture sizing", names.mapIndexed { i, name ->
        SheetAction((if (i == current) "✓  " else "") + name) {
            prefs.edit().putInt("picture_sizing_v1", i).apply()
            primaryVideo?.resizeMode = pictureResizeMode(this)
        }
    }, onDismiss = { if (screen == "player") showControls() })
}
