/*
 * Dark rounded panels, a text-row adapter and list styling for the VOD lists. vodRows reuses each
 * recycled FrameLayout row and updates only what changed: the highlight, the row height and the
 * text box size.
 */
package com.cyterix.easyplayer

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView

fun vodPanel(radius: Float = 14f) = Color.rgb(17, 23, 27).panel(Color.rgb(42, 52, 59), radius, 1)

/**
 * selected is called for every row, so the highlight follows its current value; the default -1
 * matches no row.
 */
fun NNActivity.vodRows(labels: List<String>, size: Float = 18f, selected: () -> Int = { -1 }) = object : BaseAdapter() {
    override fun getCount() = labels.size
    override fun getItem(i: Int) = labels[i]
    override fun getItemId(i: Int) = i.toLong()
    override fun getView(i: Int, old: View?, parent: ViewGroup?): View {
        val multiline = labels[i].contains('\n')
        val targetHeight = if (multiline) 78 else 58
        val row = old as? FrameLayout ?: FrameLayout(this@vodRows).apply {
            layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, targetHeight)
            title(this, "", 14, 6, 200, targetHeight - 12, size, true).ellipsize = TextUtils.TruncateAt.END
        }
        val chosen = selected() == i
        // The tag starts null, so a fresh row always gets a background; after that the panel is
        // rebuilt only when the chosen state flips.
        if (row.tag != chosen) {
            // Keeps the accent's colour at alpha 0x23, a faint tint, outlined in the full accent.
            row.background = if (chosen) (accent and 0x00ffffff or 0x23000000).panel(accent, 10f, 1)
            else vodPanel(10f)
            row.tag = chosen
        }
        if (row.layoutParams.height != targetHeight) row.layoutParams = row.layoutParams.apply { height = targetHeight }
        (row.getChildAt(0) as TextView).apply {
            text = labels[i]
            maxLines = if (multiline) 2 else 1
            // Falls back to 228 while the list has no width yet, giving a 200 px text box.
            val width = ((parent?.width ?: 0).takeIf { it > 0 } ?: 228) - 28
            if (layoutParams.width != width || layoutParams.height != targetHeight - 12) {
                layoutParams = layoutParams.apply {
                    this.width = width
                    height = targetHeight - 12
                }
            }
        }
        return row
    }
}

fun NNActivity.styleVodList(view: ListView) {
    view.divider = ColorDrawable(Color.TRANSPARENT)
    view.dividerHeight = 6
    // A stroke width of 0 makes panel leave out the outline, so a focused row is only filled.
    view.selector = accent.focusBackground(false, 10f, 0)
    view.isDrawSelectorOnTop = true
}
