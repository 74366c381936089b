/*
 * Lays out a live TV details pane once at fixed offsets: channel name and logo, the current
 * programme with times, a progress bar with minutes left, a description, the next two programmes
 * and a hint line. bind then refreshes text, visibility and progress width from a channel and its
 * programme list at the current clock time, and can be called again with new data.
 */
package com.cyterix.easyplayer

import android.graphics.Color
import android.text.TextUtils.TruncateAt
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil

class LiveProgrammeDetails(
    private val activity: NNActivity,
    private val paneWidth: Int,
    private val paneHeight: Int
) : FrameLayout(activity) {
    /**
     * Panes shorter than 280 switch the offsets and heights below to a tighter layout, e.g. the
     * programme title drops from two lines to one.
     */
    private val compact = paneHeight < 280
    private val logo =
        place(this, ImageView(activity).apply { scaleType = ImageView.ScaleType.FIT_CENTER }, 0, 0, 28, 28)
    /**
     * Last icon string seen by bind; it starts null, so the first bind always resets the logo,
     * even for a channel with no icon.
     */
    private var logoUrl: String? = null
    val name =
        activity.title(this, "Select a channel", 38, 0, paneWidth - 90, 28, 18f, true).apply {
            maxLines = 1
            ellipsize = TruncateAt.END
        }
    private val programme =
        activity.title(
            this,
            "Programme information",
            0,
            if (compact) 32 else 34,
            paneWidth,
            if (compact) 30 else 54,
            if (compact) 25f else 26f,
            true
        ).apply {
            maxLines = if (compact) 1 else 2
            ellipsize = TruncateAt.END
        }
    private val timing = activity.title(this, "", 0, if (compact) 66 else 94, paneWidth, 22, 16f)
    private val progressY = if (compact) 95 else 122
    /**
     * Track width is paneWidth - 158, leaving room for the 146-wide remaining-time label at the
     * right edge; bind scales the progress bar against this same width.
     */
    private val track =
        place(
            this,
            View(activity).apply { background = panel(Color.rgb(56, 67, 73), 0, 3f, 0) },
            0,
            progressY,
            paneWidth - 158,
            5
        )
    private val progress =
        place(
            this,
            View(activity).apply { background = panel(activity.accent, 0, 3f, 0) },
            0,
            progressY,
            0,
            5
        )
    private val remaining =
        activity.title(
            this,
            "",
            paneWidth - 146,
            progressY - 8,
            146,
            22,
            14f,
            false,
            MaterialSurfaces.onSurfaceVariant
        ).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
    private val descriptionY = if (compact) 104 else 138
    /**
     * In the full layout the up-next block sits 90 above the bottom and the description fills the
     * gap, never under 40 tall: a 400-high pane gives nextY 310 and a height of 310 - 138 - 28 =
     * 144.
     */
    private val nextY = if (compact) 174 else paneHeight - 90
    private val description =
        activity.title(
            this,
            "",
            0,
            descriptionY,
            paneWidth,
            if (compact) 38 else (nextY - descriptionY - 28).coerceAtLeast(40),
            16f,
            false,
            MaterialSurfaces.onSurfaceVariant
        ).apply {
            maxLines = if (compact) 2 else 4
            ellipsize = TruncateAt.END
        }
    private val nextLabel =
        activity.title(
            this,
            "UP NEXT",
            0,
            nextY - 24,
            paneWidth,
            20,
            13f,
            true,
            MaterialSurfaces.onSurfaceVariant
        )
    private val nextPanel =
        place(
            this,
            FrameLayout(activity).apply {
                background =
                    panel(Color.rgb(17, 23, 27), Color.rgb(42, 52, 59), 10f, 1)
            },
            0,
            nextY,
            paneWidth,
            if (compact) 58 else 62
        )
    private val nextRows =
        (0..1).map { index ->
            activity.title(nextPanel, "", 14, index * if (compact) 29 else 31, paneWidth - 28, if (compact) 29 else 31, 16f, index == 0).apply {
                maxLines = 1
                ellipsize = TruncateAt.END
            }
        }
    private val nextDivider =
        place(
            nextPanel,
            View(activity).apply { setBackgroundColor(MaterialSurfaces.outlineVariant) },
            14,
            if (compact) 29 else 31,
            paneWidth - 28,
            1
        )
    private val hint =
        activity.title(this, "", 0, paneHeight - 24, paneWidth, 22, 14f, false, MaterialSurfaces.onSurfaceVariant)
    private val format = SimpleDateFormat("h:mm a", Locale.getDefault())

    fun bind(channel: Channel?, entries: List<Programme>, message: String? = null) {
        val now = System.currentTimeMillis()
        // The current programme is the first entry whose half-open span [start, end) holds now;
        // with no match the progress views are hidden and the description is empty.
        val current = entries.firstOrNull { now in it.start until it.end }
        name.text = channel?.name ?: "Select a channel"
        val iconUrl = channel?.icon.orEmpty()
        // The logo is cleared and reloaded only when the icon string changes, so rebinding the
        // same channel keeps its image; only strings starting with http are loaded and shown.
        if (iconUrl != logoUrl) {
            logoUrl = iconUrl
            logo.setImageDrawable(null)
            if (iconUrl.startsWith("http")) activity.loadArtwork(logo, iconUrl)
        }
        logo.visibility = if (iconUrl.startsWith("http")) VISIBLE else INVISIBLE
        programme.text = current?.title ?: message ?: "No programme information"
        timing.text = current?.time().orEmpty()
        description.text =
            current?.description?.takeIf { it.isNotBlank() }
                ?: if (current == null) "" else "No description provided."
        val progressVisibility = if (current != null) VISIBLE else INVISIBLE
        track.visibility = progressVisibility
        progress.visibility = progressVisibility
        remaining.visibility = progressVisibility
        // A 60-minute programme 15 minutes in gives 900000 / 3600000 = 0.25, so with paneWidth 558
        // the bar is 400 * 0.25 = 100 wide; the divisor stays at least 1 ms and the result is
        // clamped to 0..1.
        val progressFraction =
            if (current == null) 0.0
            else ((now - current.start).toDouble() / (current.end - current.start).coerceAtLeast(1L))
                .coerceIn(0.0, 1.0)
        progress.layoutParams = progress.layoutParams.apply {
            width = ((paneWidth - 158) * progressFraction).toInt()
        }
        // Rounds up, so 44.5 minutes left reads 45 min remaining, and the count never goes
        // negative.
        remaining.text =
            if (current == null) ""
            else "${ceil((current.end - now) / 60000.0).toInt().coerceAtLeast(0)} min remaining"
        // Only entries starting strictly after now are upcoming, earliest first; the first row
        // gets fallback text when there are none, and the divider shows only when both rows are
        // filled.
        val upcoming = entries.filter { it.start > now }.sortedBy { it.start }.take(2)
        nextRows.forEachIndexed { index, row ->
            val item = upcoming.getOrNull(index)
            row.text =
                item?.let { "${format.format(Date(it.start))}  ·  ${it.title}" }
                    ?: if (index == 0) "No upcoming programme information" else ""
        }
        nextDivider.visibility = if (upcoming.size > 1) VISIBLE else INVISIBLE
        hint.text =
            if (activity.chosenChannel != null) "OK on preview · Watch full screen"
            else "OK on channel · Start preview"
    }
}
