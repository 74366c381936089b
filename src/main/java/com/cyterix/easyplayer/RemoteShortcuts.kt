/*
 * Maps TV-remote keys to configurable live-TV actions while a live stream plays full screen.
 * handleRemoteShortcut turns a key code into a button name, looks up the action stored in
 * preferences (falling back to that button's default in remoteButtons) and dispatches it. Channel
 * surfing and the channel overlay both draw from surfChannels, which applies category visibility
 * and the current live category before ordering. Tuning from the remote starts fullscreen
 * playback, hides the controls and shows a short-lived banner with the channel number, current
 * programme and stream status.
 */
package com.cyterix.easyplayer

import android.content.res.ColorStateList
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar

/**
 * Action keys stored in preferences; remoteActionNames holds their labels at the same indexes, so
 * both lists must keep the same order.
 */
val remoteActions = listOf(
    "channels", "previous", "next", "controls", "guide", "back", "none"
)
val remoteActionNames = listOf(
    "Channel list", "Previous channel", "Next channel", "Player controls", "TV Guide", "Back", "No action"
)

/**
 * Each triple is the button key, its display label and the default action used when no valid
 * preference is stored.
 */
val remoteButtons = listOf(
    Triple("left", "Left arrow", "channels"),
    Triple("up", "Up arrow", "previous"),
    Triple("down", "Down arrow", "next"),
    Triple("channel_up", "CH+", "next"),
    Triple("channel_down", "CH−", "previous"),
    Triple("red", "Red button", "guide"),
    Triple("green", "Green button", "channels"),
    Triple("yellow", "Yellow button", "controls"),
    Triple("blue", "Blue button", "none")
)

fun NNActivity.remoteAction(button: String, fallback: String): String =
    prefs.getString("remote_$button", fallback)?.takeIf { it in remoteActions } ?: fallback

internal fun NNActivity.surfChannels(): List<Channel> {
    val visibility = categoryVisibility("live")
    val base = (catalogs["live"] ?: if (demo) dataCatalog("live") else emptyList())
        .filter { visibility.allows(it.category) }
    // An empty category means all visible channels; @favorites and @history are special selectors,
    // and any other value must match Channel.category exactly.
    val filtered = when (liveCategory) {
        "" -> base
        "@favorites" -> orderedFavorites(base)
        "@history" -> liveHistoryChannels(base)
        else -> base.filter { it.category == liveCategory }
    }
    return orderLiveChannels(filtered)
}

fun NNActivity.tuneFromRemote(channel: Channel) {
    showFullscreen(channel, "live", true, returnTo = back, backToSportsSources = playerBackToSportsSources)
    controls?.visibility = View.GONE
    showChannelBanner(channel)
}

private fun NNActivity.showChannelBanner(channel: Channel) {
    val version = revision
    val width = (ui.dw * 0.8f).toInt()
    val hudView = FrameLayout(this).apply { background = glassPanel(22f, true); isFocusable = false; isClickable = false }
    // The banner spans 80% of the stage width, is centred, is 138 high and ends 28 above the
    // bottom; for dw 1920 that gives width 1536 at x 192.
    val hud = stage.place(hudView, (ui.dw - width) / 2, ui.dh - 166, width, 138)
    val logoView = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    val logo = hud.place(logoView, 18, 40, 60, 60)
    if (channel.icon.startsWith("http")) loadArtwork(logo, channel.icon)
    else hud.place(NNIcon(this, "live", accent), 28, 48, 42, 42)
    hud.place(View(this).apply { setBackgroundColor(MaterialSurfaces.outlineVariant) }, 92, 18, 1, 102)
    // The number shown is the 1-based position in the full live catalog, not in the filtered surf
    // list, and is blank when the channel is absent.
    val channelNumber = catalogs["live"].orEmpty()
        .indexOfFirst { it.id == channel.id }
        .takeIf { it >= 0 }
        ?.plus(1)
        ?.toString()
        .orEmpty()
    title(hud, channelNumber, 18, 9, 60, 23, 17f, true).gravity = Gravity.CENTER
    title(hud, "LIVE", width - 94, 17, 68, 27, 16f, true, accent).also {
        it.gravity = Gravity.CENTER
        it.background = panel(0, accent, 8f)
    }
    title(hud, channel.name, 112, 12, width - 230, 40, 27f, true).apply {
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }
    val programmeTitle = title(hud, "", 112, 55, width - 138, 32, 22f)
    val programmeTime = title(hud, "", 112, 94, (width * 0.30f).toInt(), 28, 17f, false, MaterialSurfaces.onSurfaceVariant)
    val streamStatus = title(hud, "", (width * 0.60f).toInt(), 94, (width * 0.37f).toInt(), 28, 16f, false, MaterialSurfaces.onSurfaceVariant).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
    val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 1000; progressTintList = ColorStateList.valueOf(accent) }
    val progress = hud.place(bar, (width * 0.44f).toInt(), 106, (width * 0.13f).toInt(), 4)
    val started = SystemClock.elapsedRealtime()
    // The initial programme comes from guides already loaded; the network lookup below may replace
    // it.
    var bannerProgramme = guides[channel.id]?.second?.firstOrNull { programme -> val now = System.currentTimeMillis(); now in programme.start until programme.end }
    // Refreshes the banner every 500 ms during its first 3 seconds on screen.
    fun update() {
        // Stops refreshing once revision has changed or the banner has been removed.
        if (revision != version || hud.parent == null) return
        val now = System.currentTimeMillis()
        val current = bannerProgramme?.takeIf { now in it.start until it.end }
        programmeTitle.text = current?.title ?: "No programme information"
        programmeTime.text = current?.time().orEmpty()
        streamStatus.text = streamSummary()
        // Progress is in thousandths of the programme: start 0, end 3,600,000 ms and now 900,000
        // give 250. The floor of 1 on the denominator avoids division by zero for zero-length
        // entries.
        progress.progress = current?.let { ((now - it.start) * 1000L / (it.end - it.start).coerceAtLeast(1L)).toInt().coerceIn(0, 1000) } ?: 0
        if (SystemClock.elapsedRealtime() - started < 3_000) hud.postDelayed({ update() }, 500)
    }
    update()
    account?.let { active ->
        job({
            net.cachedXmltv(active)?.forChannel(channel)
                ?.firstOrNull { programme -> val now = System.currentTimeMillis(); now in programme.start until programme.end }
        }, { entry ->
            if (revision == version && hud.parent != null) {
                // A null result keeps the previous programme rather than blanking the title.
                bannerProgramme = entry ?: bannerProgramme
                update()
            }
        }, { })
    }
    // Fades out after 3.2 s, just after refreshes stop, and detaches the view when the fade ends;
    // this is skipped if revision has changed.
    hud.postDelayed({ if (revision == version) hud.animate().alpha(0f).setDuration(180).withEndAction { (hud.parent as? ViewGroup)?.removeView(hud) }.start() }, 3_200)
}

internal fun NNActivity.showRemoteChannels() {
    // Only one channel overlay may exist, so a second request while it is open does nothing.
    if (remoteChannelOverlay != null) return
    val channels = surfChannels()
    if (channels.isEmpty()) {
        message("No visible channels in this category.")
        return
    }
    controls?.visibility = View.GONE
    val overlay = RemoteChannelOverlay(this, channels)
    remoteChannelOverlay = overlay
    stage.place(overlay, 0, 0, ui.dw, ui.dh)
    overlay.open()
}

fun NNActivity.handleRemoteShortcut(event: KeyEvent): Boolean {
    // Keys are ignored outside live fullscreen playback, and while controls are visible the arrow
    // keys are left to them; the CH and colour keys still act.
    if (screen != "player" || fullType != "live" || controls?.visibility == View.VISIBLE && event.keyCode in listOf(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN)) return false
    val button = when (event.keyCode) {
        KeyEvent.KEYCODE_DPAD_LEFT -> "left"
        KeyEvent.KEYCODE_DPAD_UP -> "up"
        KeyEvent.KEYCODE_DPAD_DOWN -> "down"
        KeyEvent.KEYCODE_CHANNEL_UP -> "channel_up"
        KeyEvent.KEYCODE_CHANNEL_DOWN -> "channel_down"
        KeyEvent.KEYCODE_PROG_RED -> "red"
        KeyEvent.KEYCODE_PROG_GREEN -> "green"
        KeyEvent.KEYCODE_PROG_YELLOW -> "yellow"
        KeyEvent.KEYCODE_PROG_BLUE -> "blue"
        else -> return false
    }
    val spec = remoteButtons.first { it.first == button }
    // Key-up and auto-repeat events are reported as handled without acting, so holding a key
    // changes channel only once.
    if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount != 0) return true
    when (remoteAction(button, spec.third)) {
        "channels" -> showRemoteChannels()
        "guide" -> showGuide(true)
        "controls" -> showControls()
        "back" -> handleBack()
        "previous", "next" -> {
            val channels = surfChannels()
            if (channels.isEmpty()) return true
            val current = channels.indexOfFirst { it.id == chosenChannel?.id }
            val delta = if (remoteAction(button, spec.third) == "next") 1 else -1
            // An unknown current channel starts at the first entry; otherwise floorMod wraps, so
            // index 0 with delta -1 among 5 channels gives 4.
            val next = if (current < 0) 0 else Math.floorMod(current + delta, channels.size)
            // With a single channel the wrap lands on the same channel, so nothing is retuned.
            if (channels[next].id != chosenChannel?.id) tuneFromRemote(channels[next])
        }
    }
    return true
}
