/*
 * Feeds a list of categories to a list view as single-line text rows. The row whose id equals the
 * string in the shared selected reference is drawn highlighted.
 */
package com.cyterix.easyplayer

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class MultiviewCategoryAdapter(
    private val options: List<Category>,
    private val activity: NNActivity,
    private val unit: Float,
    private val selected: Ref.ObjectRef<String>,
) : BaseAdapter() {
    override fun getCount(): Int = options.size
    override fun getItem(position: Int): Category = options[position]
    override fun getItemId(position: Int): Long = position.toLong()
    /**
     * Reuses convertView only when it is a TextView and otherwise builds a new label. Every
     * property is set again on each call, because recycled rows still carry whatever an earlier
     * position set.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View =
        (convertView as? TextView ?: label(activity, "", 18f * unit)).apply {
            text = options[position].name
            setPadding((12f * unit).toInt(), 0, (10f * unit).toInt(), 0)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            // All sizes scale by unit: with unit 1.5 the row is 73 px tall, since 49 × 1.5 = 73.5
            // is truncated.
            layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (49f * unit).toInt())
            // Reads selected.element only when the row is bound, so a change of selection shows
            // after the list redraws, for example after notifyDataSetChanged.
            background = glassRow(activity.accent, options[position].id == selected.element, 10f * unit)
        }
}
