/*
 * Shows a focusable popup list of the loaded providers just below an anchor view, marks the
 * current providerId with a check, and sets providerId and providerLabel when a row is tapped. The
 * popup's width and position follow the anchor's size scaled by stage's scale factors. Its height
 * fits at most five rows within the room left below the anchor. Once shown, the list jumps to the
 * current provider and takes focus so key navigation starts there.
 */
package com.cyterix.easyplayer

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.transition.AutoTransition
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView

internal fun NNActivity.showProviderPicker(anchor: View) {
    if (providers.isEmpty()) {
        message("No providers loaded. Refresh providers or complete panel setup.")
        return
    }
    val items = providers.toList()
    val density = resources.displayMetrics.density
    val rowHeight = (52f * density).toInt()
    val list = ListView(this).apply {
        divider = ColorDrawable(MaterialSurfaces.outlineVariant)
        dividerHeight = 1
        setPadding(8, 8, 8, 8)
        selector = focusBackground(accent, false, 10f, 0)
        isDrawSelectorOnTop = true
        setBackgroundColor(Color.rgb(17, 23, 27))
        adapter = object : BaseAdapter() {
            override fun getCount() = items.size
            override fun getItem(position: Int) = items[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, recycled: View?, parent: ViewGroup?): View {
                // Reuses a recycled row only when it is a TextView, otherwise builds a new label;
                // every property is set again below because a recycled row still holds another
                // position's text.
                val row = (recycled as? TextView) ?: label("", 18f * density)
                row.text = (if (items[position].id == providerId) "✓   " else "     ") +
                    items[position].name
                val pad = (16f * density).toInt()
                row.setPadding(pad, 0, pad, 0)
                row.maxLines = 1
                row.ellipsize = TextUtils.TruncateAt.END
                row.layoutParams = AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    rowHeight
                )
                row.setTextColor(Color.WHITE)
                return row
            }
        }
    }
    val width = (anchor.width * stage.scaleX).toInt().coerceAtLeast(1)
    val anchorLocation = IntArray(2)
    anchor.getLocationOnScreen(anchorLocation)
    // Room below the anchor is the ui height minus the anchor's screen top, its scaled height and
    // a 12 dp margin.
    val space = (
        ui.height - anchorLocation[1] - anchor.height * stage.scaleY - 12f * density
        ).toInt()
    // At density 2 a row is 104 px, so eight providers want 5 × 104 + 16 = 536 px; with 300 px of
    // room the panel gets 300, and never less than one row.
    val panelHeight = minOf(
        items.size.coerceAtMost(5) * rowHeight + 16,
        space.coerceAtLeast(rowHeight)
    )
    val popup = PopupWindow(list, width, panelHeight, true).apply {
        setBackgroundDrawable(panel(Color.rgb(17, 23, 27), Color.rgb(51, 62, 69), 16f, 1))
        isOutsideTouchable = true
        elevation = 12f * density
        enterTransition = AutoTransition().setDuration(160)
        exitTransition = AutoTransition().setDuration(120)
        setOnDismissListener {
            // When navigating by keys rather than touch, focus returns to the anchor so it is not
            // lost when the popup closes.
            if (!ui.isInTouchMode) anchor.requestFocus()
        }
    }
    list.setOnItemClickListener { _, _, position, _ ->
        providerId = items[position].id
        providerLabel?.text = (if (items[position].id == providerId) "✓   " else "     ") +
            items[position].name
        popup.dismiss()
    }
    popup.showAtLocation(
        ui,
        Gravity.TOP or Gravity.LEFT,
        anchorLocation[0],
        anchorLocation[1] + (anchor.height * stage.scaleY).toInt()
    )
    val selected = items.indexOfFirst { it.id == providerId }
    // indexOfFirst gives -1 when providerId matches no item, which falls back to the first row.
    list.setSelection(selected.coerceAtLeast(0))
    list.requestFocus()
}
