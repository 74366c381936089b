/*
 * Builds a fixed-layout card for one sports event and fills it from a SportsEvent each time bind
 * is called. The init block creates every child view once, with two-slot lists for team logos,
 * initials, names and scores. bind only changes text, visibility and the logo image, so one card
 * can be rebound to different events. Each team row shows either a loaded badge or an initials
 * circle, and a single title replaces both rows when the event does not have exactly two teams.
 */
package com.cyterix.easyplayer

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

internal class SportsEventCard(private val activity: NNActivity, private val cardWidth: Int) : FrameLayout(activity) {
    private val league: TextView
    private val status: TextView
    private val logos: List<ImageView>
    private val initials: List<TextView>
    private val names: List<TextView>
    private val scores: List<TextView>
    private val eventTitle: TextView
    private val footerRule: View
    private val footer: TextView

    init {
        league = activity.title(this, "", 14, 8, cardWidth - 114, 26, 16f, bold = true, tone = MaterialSurfaces.onSurfaceVariant)
        status = activity.title(this, "", cardWidth - 104, 8, 90, 26, 16f, bold = true).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
        // The index * 50 offset puts the second team's row 50 below the first, so row 0 is at 43
        // and row 1 at 93.
        logos = List(2) { index ->
            place(this, ImageView(activity).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
            }, 14, 43 + index * 50, 44, 44)
        }
        initials = List(2) { index ->
            activity.title(this, "", 14, 43 + index * 50, 44, 44, 15f, bold = true).apply {
                // Initials share the logo's slot, and bind shows only one of the two for each
                // team.
                gravity = Gravity.CENTER
                background = panel(MaterialSurfaces.high, 0, 22f)
            }
        }
        names = List(2) { index ->
            activity.title(this, "", 70, 40 + index * 50, cardWidth - 134, 48, 21f, bold = true).apply {
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            }
        }
        scores = List(2) { index ->
            activity.title(this, "", cardWidth - 58, 40 + index * 50, 44, 48, 26f, bold = true).apply {
                gravity = Gravity.END or Gravity.CENTER_VERTICAL
            }
        }
        eventTitle = activity.title(this, "", 14, 40, cardWidth - 28, 98, 23f, bold = true).apply {
            maxLines = 3
            ellipsize = TextUtils.TruncateAt.END
        }
        footerRule = place(this, View(activity).apply { setBackgroundColor(MaterialSurfaces.outlineVariant) }, 14, 146, cardWidth - 28, 1)
        footer = activity.title(this, "", 14, 151, cardWidth - 28, 29, 16f, false, MaterialSurfaces.onSurfaceVariant).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        // The card takes focus and clicks as one unit, and FOCUS_BLOCK_DESCENDANTS stops its child
        // views from taking focus.
        isFocusable = true
        isClickable = true
        isFocusableInTouchMode = false
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        background = glassRow(activity.accent, false, 18f)
    }

    fun bind(event: SportsEvent, time: String, hideScores: Boolean, showFooter: Boolean = true) {
        footer.visibility = if (showFooter) View.VISIBLE else View.GONE
        // The divider follows the footer, so hiding the footer also removes the line above it.
        footerRule.visibility = footer.visibility
        league.text = event.league.name
        status.text = if (event.state == SportsState.LIVE) {
            // The span covers only index 0 to 1, so only the dot is drawn red and the word LIVE
            // keeps the view's normal color.
            SpannableString("\u25cf LIVE").apply {
                setSpan(ForegroundColorSpan(Color.rgb(255, 67, 78)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        } else if (event.state == SportsState.UPCOMING) time else event.state.label
        // Two-team events show the head-to-head rows; anything else shows the title instead.
        val paired = event.teams.size == 2
        eventTitle.visibility = if (paired) View.GONE else View.VISIBLE
        eventTitle.text = event.title
        repeat(2) { index ->
            val team = event.teams.getOrNull(index)
            names[index].visibility = if (paired) View.VISIBLE else View.GONE
            names[index].text = team?.name.orEmpty()
            // Scores are hidden when the caller asks for it and for every upcoming event, even
            // when the event has two teams.
            scores[index].visibility = if (paired && !hideScores && event.state != SportsState.UPCOMING) View.VISIBLE else View.GONE
            scores[index].text = team?.score.orEmpty()
            val badge = team?.badge.orEmpty()
            logos[index].visibility = if (paired && badge.isNotBlank()) View.VISIBLE else View.GONE
            initials[index].visibility = if (paired && badge.isBlank()) View.VISIBLE else View.GONE
            // Takes the first letter of at most two non-blank words, so "Los Angeles Lakers" gives
            // "LA", and a missing team gives an empty string.
            initials[index].text = team?.name
                ?.split(' ')
                ?.filter { it.isNotBlank() }
                ?.take(2)
                ?.joinToString("") { it.take(1) }
                .orEmpty()
            // The badge string is kept in the tag, so the image reloads only when the badge
            // changes, and the old drawable is cleared first so a reused card never shows the
            // previous team's logo.
            if (logos[index].tag != badge) {
                logos[index].tag = badge
                logos[index].setImageDrawable(null)
                if (badge.isNotBlank()) activity.loadArtwork(logos[index], badge)
            }
        }
        // Upcoming events show the venue, and all other events join the phase with the first
        // network. Blank parts are dropped, so a phase of "Q3" with no networks gives just "Q3".
        footer.text = if (event.state == SportsState.UPCOMING) {
            event.venue
        } else {
            listOf(event.phase(), event.networks.firstOrNull().orEmpty())
                .filter { it.isNotBlank() }
                .joinToString(" \u00b7 ")
        }
        // When time is blank, the spoken description falls back to the phase text, and any blank
        // parts are left out before joining.
        contentDescription = listOf(event.league.name, event.title, event.scoreLine(hideScores), time.ifBlank { event.phase() })
            .filter { it.isNotBlank() }
            .joinToString(", ")
    }
}
