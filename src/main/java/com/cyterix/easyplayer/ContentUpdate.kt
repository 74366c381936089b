package com.cyterix.easyplayer

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Builds the refresh icon that starts a manual content update when pressed; the control size
 * defaults to 44.
 */
internal fun NNActivity.updateContentControl(parent: FrameLayout, x: Int, y: Int, size: Int = 44): View =
    icon(parent, "refresh", x, y, size, "Update Content") { startContentUpdate() }

/**
 * Fits the overlay to the current window. It first drops an update that belongs to a different
 * account (or to no account), and defers itself until the root has been measured.
 */
internal fun NNActivity.positionContentUpdateOverlay() {
    val root = window.decorView as? FrameLayout ?: return
    val overlay = root.findViewWithTag<View>("content-update-overlay") as? FrameLayout ?: return
    val activeRun = contentUpdateRun
    // When nobody is signed in, account?.let yields null, which never equals a stored identity, so
    // the run is dropped.
    if (activeRun != null && activeRun.accountId != account?.let(::accountIdentity)) {
        activeRun.paint = null
        contentUpdateRun = null
        // Bumping the generation makes isCurrentUpdate reject any worker callbacks still queued
        // for the abandoned run.
        contentUpdateGeneration++
        root.removeView(overlay)
        return
    }
    val card = overlay.getChildAt(0) as? ContentUpdateCard ?: return
    val width = root.width
    val height = root.height
    // Before the first layout pass the root reports zero size, so the call is retried through post
    // instead of computing a zero scale.
    if (width == 0 || height == 0) {
        root.post { positionContentUpdateOverlay() }
        return
    }
    // Uses the smaller of the two ratios so the card fits both ways; with a 1920x1080 root and
    // ui.dw, ui.dh of 960 and 540, the scale is 2.
    val scale = minOf(width / ui.dw.toFloat(), height / ui.dh.toFloat())
    // A top-left pivot makes the scaled card grow from the overlay's origin, matching the overlay
    // size computed below.
    card.pivotX = 0f
    card.pivotY = 0f
    card.scaleX = scale
    card.scaleY = scale
    // The overlay takes the card's scaled footprint; at scale 2 a 460-wide card gives a 920x136
    // overlay with a 56 bottom margin.
    overlay.layoutParams = FrameLayout.LayoutParams(
        (card.layoutParams.width * scale).toInt(),
        (68f * scale).toInt(),
        Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
    ).apply { bottomMargin = (28f * scale).toInt() }
}

/**
 * Returns the existing card if one carries the tag content-update-progress, repositioning it;
 * otherwise it builds a new overlay and card and attaches them to the decor view.
 */
private fun NNActivity.contentUpdateCard(): ContentUpdateCard {
    val root = window.decorView as FrameLayout
    (root.findViewWithTag<View>("content-update-progress") as? ContentUpdateCard)?.let {
        positionContentUpdateOverlay()
        return it
    }

    // Caps the card at 460 wide and keeps 24 on each side on narrow layouts; for example, a ui.dw
    // of 400 gives 352.
    val cardWidth = minOf(460, ui.dw - 48)
    val overlay = FrameLayout(this).apply {
        tag = "content-update-overlay"
        isFocusable = false
        isClickable = false
    }
    val card = ContentUpdateCard(this, cardWidth)
    // The card keeps an unscaled 460x68-style size; positionContentUpdateOverlay applies the scale
    // afterwards.
    overlay.addView(card, FrameLayout.LayoutParams(cardWidth, 68))
    root.addView(
        overlay,
        FrameLayout.LayoutParams(cardWidth, 68, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
    )
    positionContentUpdateOverlay()
    return card
}

/**
 * Shows the spinner state only for a running manual update; automatic or finished runs stay
 * hidden.
 */
internal fun NNActivity.showContentUpdateProgress() {
    val run = contentUpdateRun ?: return
    if (run.done || run.automatic) return
    val card = contentUpdateCard()
    // Advancing displayToken invalidates any fade-out that a previous notice scheduled, so the old
    // timer cannot hide this progress card.
    card.displayToken++
    card.animate().cancel()
    card.alpha = 1f
    card.isFocusable = false
    card.isClickable = false
    card.setOnClickListener(null)
    card.spinner.visibility = View.VISIBLE
    card.symbol.visibility = View.GONE
    card.heading.text = "Updating content…"
    // The paint closure is stored on the run so each status change can refresh the text. Its
    // identity check makes a stale closure do nothing once the run is replaced.
    run.paint = {
        if (!isDestroyed && contentUpdateRun === run) {
            // Counts statuses that are no longer in progress. With two finished counts and one
            // "Updating..." entry, the detail reads "Refreshing playlist · 2 of 4 complete".
            val completed = run.statuses.values.count {
                it != "Waiting" && it != "Updating..." && !it.startsWith("Updating XMLTV")
            }
            card.detail.text = (
                if (run.guideRunning) "Updating TV guide · "
                else "Refreshing playlist · "
                ) + "$completed of 4 complete"
        }
    }
    run.paint?.invoke()
    card.announceForAccessibility("Updating content in the background")
}

/**
 * Starts a background refresh of every dashboard section, followed by the guide. Manual calls give
 * the user feedback; automatic ones stay silent.
 */
internal fun NNActivity.startContentUpdate(automatic: Boolean = false) {
    if (demo) {
        if (!automatic) message("Content updates are available after signing in to a provider.")
        return
    }
    val signedIn = account ?: run {
        if (!automatic) showLogin()
        return
    }

    val activeRun = contentUpdateRun
    // An unfinished run for the same account is reused; a manual request only promotes it to
    // visible instead of starting a second run.
    if (activeRun != null && !activeRun.done && activeRun.accountId == accountIdentity(signedIn)) {
        if (!automatic) {
            activeRun.automatic = false
            showContentUpdateProgress()
        }
        return
    }

    contentUpdateGeneration++
    val run = ContentUpdateRun(
        generation = contentUpdateGeneration,
        accountId = accountIdentity(signedIn),
        returnTo = screen,
        automatic = automatic
    )
    contentUpdateRun = run
    // Records the attempt time per account before any network work, whether or not it later
    // succeeds.
    prefs.edit().putLong("content_update_attempt_${run.accountId}", System.currentTimeMillis()).apply()
    if (!automatic) showContentUpdateProgress()

    // Tracks the sections still outstanding; it is only changed inside runOnUiThread callbacks.
    val pending = DashboardLayout.kinds.toMutableSet()
    for (kind in DashboardLayout.kinds) {
        run.statuses[kind] = "Updating..."
        run.paint?.invoke()
        workers.execute {
            // runCatching lets each section succeed or fail on its own; both branches produce a
            // category list and items, which are destructured below.
            val result = runCatching {
                if (kind == "live") {
                    net.livePlaylist(signedIn, refresh = true)
                } else {
                    net.categories(signedIn, kind) to net.catalog(signedIn, kind)
                }
            }
            runOnUiThread {
                // Results from a superseded run, or from after an account change, are discarded
                // without touching state.
                if (isCurrentUpdate(run)) {
                    result.onSuccess { (categoryList, items) ->
                        run.categories[kind] = categoryList
                        run.catalogs[kind] = items
                        run.statuses[kind] = "${items.size} titles updated"
                    }.onFailure { failure ->
                        ErrorLog.record("Content update failed: $kind", failure)
                        run.failed += kind
                        run.statuses[kind] = failure.providerCatalogFailure()
                    }
                    // Failed sections are also removed, so the guide refresh starts once every
                    // section has settled, whatever the outcomes.
                    pending.remove(kind)
                    run.paint?.invoke()
                    if (pending.isEmpty()) refreshGuide(run, signedIn)
                }
            }
        }
    }
}

/**
 * A run counts as current only while the activity lives, the run is still installed, its
 * generation matches and the same account is signed in; being signed out returns false.
 */
private fun NNActivity.isCurrentUpdate(run: ContentUpdateRun): Boolean {
    return !isDestroyed &&
        contentUpdateRun === run &&
        contentUpdateGeneration == run.generation &&
        accountIdentity(account ?: return false) == run.accountId
}

private fun NNActivity.finishContentUpdate(run: ContentUpdateRun) {
    if (!isCurrentUpdate(run)) return

    // Snapshots which successfully fetched sections were empty beforehand, so changes in tile
    // availability can be detected below.
    val previousHomeVisibility = run.catalogs.mapValues { (kind, _) ->
        catalogs[kind]?.isEmpty() == true
    }

    // Only successfully updated sections are replaced; failed ones keep their prior data.
    for ((kind, items) in run.catalogs) {
        catalogs[kind] = items
        categories[kind] = run.categories.getValue(kind)
        homeCatalogChecked += kind
        homeCatalogFailures -= kind
    }
    // Old listings are cleared only when the XMLTV refresh succeeded.
    if ("guide" !in run.failed) guides.clear()

    catalogs["live"]?.let { channels ->
        val ids = channels.mapTo(HashSet()) { it.id }
        // Drops guide entries for channels that no longer exist in the new live list.
        guides.keys.retainAll(ids)
        // The chosen channel is not reset during an automatic update.
        if (!run.automatic && chosenChannel?.id !in ids) chosenChannel = null
    }
    val liveCategories = categories["live"].orEmpty().mapTo(HashSet()) { it.id }
    // A live category starting with "@" is kept as is; any other value missing from the new
    // categories is reset to empty.
    if (liveCategory.isNotEmpty() && !liveCategory.startsWith("@") && liveCategory !in liveCategories) {
        liveCategory = ""
    }

    artworkLoader.clearCache()
    run.done = true
    val summary = if (run.failed.isEmpty()) {
        "Content updated"
    } else {
        "Update finished. Unavailable sections kept their previous content."
    }

    // Detaching the run and bumping the generation ensure that no later callback can treat this
    // run as current.
    run.paint = null
    contentUpdateRun = null
    contentUpdateGeneration++

    val homeTileAvailabilityChanged = screen == "home" && run.catalogs.any { (kind, _) ->
        catalogs[kind]?.isEmpty() == true != previousHomeVisibility[kind]
    }

    if (screen == "home" && homeTileAvailabilityChanged) {
        showHome()
    }

    // Only manual updates get a notice, and only while the app is in the foreground.
    if (!run.automatic && contentUpdateForeground) {
        if (run.failed.isEmpty()) {
            showContentUpdateNotice(summary)
        } else {
            // Keys without a display name are shown as they are.
            val names = mapOf("live" to "Live TV", "vod" to "Movies", "series" to "Series", "guide" to "EPG")
            val failed = run.failed.map { names[it] ?: it }
            showContentUpdateNotice(
                failed.joinToString(", ") + " failed to update",
                failed = true,
                failedSections = failed,
                detailOverride = run.guideFailure?.takeIf { run.failed.size == 1 && "guide" in run.failed }
            )
        }
    }
}

/**
 * Runs the XMLTV refresh after all sections have settled; guideRunning switches the progress text
 * to the guide wording.
 */
private fun NNActivity.refreshGuide(run: ContentUpdateRun, signedIn: Account) {
    if (!isCurrentUpdate(run)) return
    run.guideRunning = true
    run.statuses["guide"] = "Updating XMLTV…"
    run.paint?.invoke()
    workers.execute {
        val result = runCatching { net.refreshXmltv(signedIn) }
        runOnUiThread {
            if (!isCurrentUpdate(run)) return@runOnUiThread
            run.guideRunning = false
            result.onSuccess { channels ->
                run.statuses["guide"] = "$channels channels with listings"
            }.onFailure { failure ->
                ErrorLog.record("EPG update failed", failure)
                run.failed += "guide"
                // The reason is stored on the run so finishContentUpdate can show it as the notice
                // detail.
                val reason = failure.guideFailureReason()
                    .also { run.guideFailure = it }
                run.statuses["guide"] = reason
            }
            // Called on both success and failure, so every current run reaches completion.
            finishContentUpdate(run)
        }
    }
}

// Shows a status notice on the shared card; a newer notice replaces the current
// one and cancels its pending fade-out.
internal fun NNActivity.showContentUpdateNotice(
    text: String,
    failed: Boolean = false,
    failedSections: List<String> = emptyList(),
    detailOverride: String? = null
) {
    val card = contentUpdateCard()
    // This token identifies the notice; the delayed fade below only runs if no later notice or
    // progress display has replaced it.
    val token = ++card.displayToken
    card.animate().cancel()
    card.alpha = 1f
    card.spinner.visibility = View.GONE
    card.symbol.visibility = View.VISIBLE
    card.symbol.text = if (failed) "!" else "✓"
    // With several failures, such as Movies and EPG, the heading turns generic and the detail
    // lists "Movies · EPG".
    card.heading.text = if (failedSections.size > 1) "Some content failed to update" else text
    card.detail.text = detailOverride ?: when {
        failedSections.size > 1 -> failedSections.joinToString(" · ")
        failed -> "Previous content kept"
        else -> "Your playlist is ready"
    }
    card.isFocusable = false
    card.isClickable = false
    card.contentDescription = text
    card.setOnClickListener(null)
    card.announceForAccessibility(text)

    // Failure notices stay up longer than success notices before fading.
    val duration = if (failed) 6_500L else 3_200L
    handler.postDelayed({
        // After the fade, the card's parent overlay is removed from the root, so the next display
        // builds a new one.
        if (card.displayToken == token) {
            card.animate()
                .alpha(0f)
                .setDuration(180)
                .withEndAction {
                    (card.parent as? ViewGroup)?.let { overlay ->
                        (overlay.parent as? ViewGroup)?.removeView(overlay)
                    }
                }.start()
        }
    }, duration)
}
