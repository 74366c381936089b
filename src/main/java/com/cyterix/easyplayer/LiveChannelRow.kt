/*
 * Lays out one list row for a live channel: a number, a logo with an icon fallback in the same
 * slot, the name, the current programme and a catch-up button. The button acts on whichever
 * channel is currently bound to the row.
 */
package com.cyterix.easyplayer

import android.annotation.SuppressLint
import android.graphics.Color
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.FrameLayout
import android.widget.ImageView

@SuppressLint("ViewConstructor")
internal class LiveChannelRow(activity: NNActivity, val rowWidth: Int, height: Int) :
    FrameLayout(activity) {
    var channel: Channel? = null
    val number = activity.title(this, "", 8, 0, 26, height, 14f, false, MaterialSurfaces.onSurfaceVariant)
    /**
     * Logo and fallback share one 36x36 slot; a row height of 60 gives a top offset of 12.
     */
    val logo = place(this, ImageView(activity).apply { scaleType = ImageView.ScaleType.FIT_CENTER }, 36,
        (height - 36) / 2, 36, 36)
    val fallback = place(this, NNIcon(activity, "live", Color.LTGRAY), 36, (height - 36) / 2, 36, 36)
    val name = activity.title(this, "", 82, 6, rowWidth - 122, height - 34,
        activity.guideText(GuideTextSize.CHANNEL, 19f)).apply {
        tag = "live-channel-name"
    }
    val programme = activity.title(this, "", 82, height - 26, rowWidth - 96, 22, 15f,
        false, MaterialSurfaces.onSurfaceVariant).apply {
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }
    val catchup = place(this, NNIcon(activity, "rewind", Color.LTGRAY), rowWidth - 32, 10, 22, 22)

    init {
        // List rows need AbsListView layout params; the row fills the list width at the given
        // height.
        layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        catchup.contentDescription = "Catch-up available"
        catchup.isClickable = true
        catchup.setOnClickListener { channel?.let { activity.showCatchup(it) } }
    }
}
