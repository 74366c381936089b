/*
 * Draws one channel entry of the overlay list: a logo or fallback icon, the name, the current
 * programme with a progress bar, and a playing marker for the activity's chosen channel. The
 * adapter calls bind() on every use, and bind() ends with refreshProgramme(), which the overlay's
 * timer also calls alone. The row never takes focus or clicks, leaving selection and activation to
 * the list.
 */
package com.cyterix.easyplayer

import android.content.res.ColorStateList
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar

class RemoteChannelRow(
    private val activity: NNActivity,
    private val rowWidth: Int,
    private val lookup: (String) -> Programme? = { null }
) : FrameLayout(activity) {
    private val logo = place(this, ImageView(activity).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
    }, 12, 17, 44, 44)
    private val fallback = place(
        this,
        NNIcon(activity, "live"),
        12,
        17,
        44,
        44
    )
    private val name = activity.title(this, "", 80, 8, rowWidth - 128, 32, 22f, true).apply {
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }
    private val programme = activity.title(
        this,
        "",
        80,
        42,
        rowWidth - 100,
        24,
        17f,
        false,
        MaterialSurfaces.onSurfaceVariant
    ).apply {
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }
    private val playing = place(this, NNIcon(activity, "audio", activity.accent), rowWidth - 34, 16, 22, 22)
    private val progress = place(
        this,
        ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 1000
            progressTintList = ColorStateList.valueOf(activity.accent)
        },
        80,
        73,
        rowWidth - 100,
        3
    )
    private var channel: Channel? = null
    // Null until the first bind, so the first bind always sets the background; later binds rebuild
    // it only when the selected state flips.
    private var active: Boolean? = null

    init {
        layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 86)
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        isFocusable = false
        isClickable = false
        place(this, View(activity).apply {
            setBackgroundColor(MaterialSurfaces.outlineVariant)
        }, 66, 12, 1, 60)
    }

    fun bind(item: Channel) {
        channel = item
        name.text = item.name
        val selected = item.id == activity.chosenChannel?.id
        if (active != selected) {
            background = glassRow(activity.accent, selected, 12f)
            active = selected
        }
        playing.visibility = if (selected) VISIBLE else GONE
        val hasLogo = item.icon.startsWith("http")
        logo.visibility = if (hasLogo) VISIBLE else GONE
        fallback.visibility = if (!hasLogo) VISIBLE else GONE
        // The image is cleared only when the icon URL changes, so a recycled row never shows
        // another channel's logo, while rebinding the same channel keeps it.
        if (logo.tag != item.icon) {
            logo.tag = item.icon
            logo.setImageDrawable(null)
        }
        if (hasLogo) activity.loadArtwork(logo, item.icon)
        refreshProgramme()
    }

    fun refreshProgramme() {
        val item = channel ?: return
        val now = System.currentTimeMillis()
        // The activity's own guide entry wins and the overlay's lookup is the fallback; either
        // counts only while now lies in its start to end range.
        val programme = activity.guides[item.id]?.second?.firstOrNull {
            now in it.start until it.end
        } ?: lookup(item.id)?.takeIf { now in it.start until it.end }
        this.programme.text = programme?.title ?: "No programme information"
        progress.visibility = if (programme != null) VISIBLE else GONE
        // Elapsed share in thousandths: start 0, end 3 600 000 ms and now 900 000 ms give 250; the
        // divisor is at least 1 and the result is clamped to 0..1000.
        progress.progress = if (programme == null) 0 else {
            (((now - programme.start) * 1000L) /
                (programme.end - programme.start).coerceAtLeast(1L)).toInt().coerceIn(0, 1000)
        }
    }
}
