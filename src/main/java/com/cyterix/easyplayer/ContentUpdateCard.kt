/*
 * Card showing the progress of a content update. A spinner sits on the left, a hidden symbol
 * overlaps the same area, and a heading sits above a one-line detail. The text widths are derived
 * from the card width.
 */
package com.cyterix.easyplayer

import android.content.res.ColorStateList
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

internal class ContentUpdateCard(activity: NNActivity, width: Int) : FrameLayout(activity) {
    val spinner = place(ProgressBar(activity).apply { indeterminateTintList = ColorStateList.valueOf(activity.accent) }, 16, 22, 24, 24)
    val symbol = activity.title(this, "", 12, 16, 32, 36, 25f, true).apply { gravity = Gravity.CENTER; visibility = View.GONE }
    /**
     * The text starts at x=54 with width-68, so it ends 14 pixels before the card's right edge.
     */
    val heading = activity.title(this, "", 54, 8, width - 68, 25, 19f, true)
    val detail = activity.title(this, "", 54, 35, width - 68, 24, 15f, false, Color.LTGRAY).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
    var displayToken = 0

    init {
        // The fixed tag lets other code locate this card by tag.
        tag = "content-update-progress"
        background = panel(Color.rgb(24, 27, 29), Color.rgb(66, 72, 76), 14f)
    }
}
