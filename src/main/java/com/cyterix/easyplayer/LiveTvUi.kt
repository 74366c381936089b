/*
 * Builds the live TV guide's row backgrounds and its two list adapters: categories with a count
 * badge, and programmes with the airing entry marked. The category adapter reuses recycled rows
 * and finds their labels by child index. The programme adapter builds every row again from the
 * current clock.
 */
package com.cyterix.easyplayer

import android.graphics.Color
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.TextView

/**
 * StateListDrawable uses the first state set that matches, so the empty set, which matches every
 * state, must come last as the fallback.
 */
internal fun categorySearchBackground(accent: Int) = StateListDrawable().apply {
    addState(intArrayOf(android.R.attr.state_focused), panel(ThemeGradient.focusFill(accent), accent, 22f, 2))
    addState(intArrayOf(), panel(MaterialSurfaces.container, 0, 22f, 0))
}

/**
 * Pressed, focused and selected all share one highlight. An active row also keeps it in the
 * default state, so it stays marked without focus.
 */
internal fun liveRowBackground(accent: Int, active: Boolean = false) = StateListDrawable().apply {
    addState(intArrayOf(android.R.attr.state_pressed), accent.highlighted())
    addState(intArrayOf(android.R.attr.state_focused), accent.highlighted())
    addState(intArrayOf(android.R.attr.state_selected), accent.highlighted())
    addState(intArrayOf(), if (active) accent.highlighted() else panel(0, 0, 11f))
}

private fun Int.highlighted() = panel(ThemeGradient.focusFill(this), this, 11f, 2)

fun NNActivity.liveCategoryAdapter(items: List<Category>, counts: Map<String, Int>, active: () -> String) =
    object : BaseAdapter() {
        private val rowHeight = guideNameRowHeight(GuideTextSize.CATEGORY, 44)
        private val categoryText = guideText(GuideTextSize.CATEGORY, 20f)

        override fun getCount() = items.size

        override fun getItem(position: Int) = items[position]

        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, recycled: View?, parent: ViewGroup?): View {
            val category = items[position]
            val rowWidth = parent?.width?.takeIf { it > 0 } ?: 296
            // A new row gets its name label as child 0 and its count badge as child 1. The binding
            // code below relies on that order.
            val row = (recycled as? FrameLayout) ?: FrameLayout(this@liveCategoryAdapter).apply {
                layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, rowHeight)
                title(this, "", 14, 0, rowWidth - 84, rowHeight, categoryText).apply {
                    maxLines = if (rowHeight > 44) 2 else 1
                    ellipsize = TextUtils.TruncateAt.END
                }
                title(this, "", rowWidth - 66, (rowHeight - 24) / 2, 52, 24, 14f, false, Color.rgb(181, 190, 198)).apply {
                    maxLines = 1; isSingleLine = true; gravity = Gravity.CENTER
                    background = panel(Color.rgb(35, 44, 51), 0, 12f, 0)
                }
            }
            // active is called on every bind, so each row reflects the current category at that
            // moment.
            val activeRow = category.id == active()
            // The tag caches the last active flag so the background is rebuilt only when it
            // changes. A new row's null tag never equals a Boolean, so its first bind always sets
            // it.
            if (row.tag != activeRow) {
                row.background = browserRowBackground(accent, activeRow)
                row.tag = activeRow
            }
            (row.getChildAt(0) as TextView).text = category.name
            (row.getChildAt(1) as TextView).text = (counts[category.id] ?: 0).toString()
            return row
        }
    }

// Single-line channel name that scrolls as a marquee while active.
internal fun TextView.scrollChannelName(active: Boolean = true) {
    isSingleLine = true
    ellipsize = TextUtils.TruncateAt.MARQUEE
    marqueeRepeatLimit = -1
    // A marquee runs only while the view is selected, so active starts or stops it. A repeat limit
    // of -1 keeps it going.
    isSelected = active
}

fun NNActivity.liveProgrammeAdapter(
    entries: List<Programme>,
    emptyMessage: String,
    channelFallback: Boolean = false
) = object : BaseAdapter() {
    // An empty list still reports one row, which shows emptyMessage. getItem returns that string
    // for it.
    override fun getCount() = entries.size.coerceAtLeast(1)

    override fun getItem(position: Int): Any = entries.getOrNull(position) ?: emptyMessage

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, recycled: View?, parent: ViewGroup?): View {
        val entry = entries.getOrNull(position)
        val now = System.currentTimeMillis()
        // Airing means start <= now < end, so a programme ending exactly now is not active.
        val active = entry != null && now >= entry.start && now < entry.end
        val rowWidth = parent?.width?.takeIf { it > 0 } ?: 516
        return FrameLayout(this@liveProgrammeAdapter).apply {
            layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 58)
            background = panel(Color.rgb(17, 23, 27), if (active) accent else 0, 10f, if (active) 1 else 0)
            if (entry == null) {
                title(this, emptyMessage, 14, 0, rowWidth - 28, 58, guideText(GuideTextSize.PROGRAMME, 17f), false, MaterialSurfaces.onSurfaceVariant).apply {
                    // With channelFallback the message scrolls on one line. Otherwise it wraps to
                    // two lines.
                    if (channelFallback) scrollChannelName()
                    else { maxLines = 2; ellipsize = TextUtils.TruncateAt.END }
                }
            } else {
                // Title row and time row; the airing programme also gets a NOW badge and a progress bar.
                title(this, entry.title, 14, 7, rowWidth - 28 - if (active) 56 else 0, 26, guideText(GuideTextSize.PROGRAMME, 18f), active).apply {
                    maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                }
                title(this, entry.time(), 14, 33, rowWidth - 28, 20, 14f, false, MaterialSurfaces.onSurfaceVariant)
                if (active) {
                    title(this, "NOW", rowWidth - 58, 9, 44, 22, 12f, true, accent).gravity = Gravity.CENTER_VERTICAL or Gravity.END
                    // Elapsed share of the slot, clamped to 0..1, with the length floored at 1 ms
                    // to avoid dividing by zero. For start 1000, end 5000 and now 2000 it is 0.25,
                    // so with rowWidth 516 the filled bar is 122 wide.
                    val fraction = ((now - entry.start).toDouble() / (entry.end - entry.start).coerceAtLeast(1L))
                        .coerceIn(0.0, 1.0)
                    // The faint accent track at alpha 40 is added first, so the filled bar added
                    // next draws over it.
                    place(View(this@liveProgrammeAdapter).apply { setBackgroundColor(Color.argb(40, Color.red(accent), Color.green(accent), Color.blue(accent))) }, 14, 55, rowWidth - 28, 2)
                    place(View(this@liveProgrammeAdapter).apply { setBackgroundColor(accent) }, 14, 55, ((rowWidth - 28) * fraction).toInt(), 2)
                }
            }
        }
    }
}
