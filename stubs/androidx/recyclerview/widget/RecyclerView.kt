/*
 * Stand-in for androidx.recyclerview.widget.RecyclerView: a ViewGroup that shows every item of its
 * Adapter in one line (horizontal or vertical, from its LinearLayoutManager) without recycling:
 * one ViewHolder is created and bound per position, notifyDataSetChanged() re-binds them (adding
 * or removing holders when the count changed). The line scrolls (scrollX/scrollY) so that
 * scrollToPosition(i) and a child taking focus bring that item into view; D-pad focus moves between
 * the item views through Android's ordinary focus search. Item animations are not played.
 */
package androidx.recyclerview.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * Adapter keeps the RecyclerViews showing it in observers. Setting adapter joins that list, and
 * notifyDataSetChanged calls rebind on each one. rebind keeps holders index-for-index with adapter
 * positions, binding all of them at once. onMeasure and onLayout stack every holder along one
 * line. pendingScroll carries a scroll request until the next onLayout, which reveals that item.
 */
open class RecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewGroup(context, attrs) {

    private val holders = ArrayList<ViewHolder>()
    private var pendingScroll = NO_POSITION

    var layoutManager: LayoutManager? = null
        set(value) { field = value; requestLayout() }

    var itemAnimator: ItemAnimator? = null

    var adapter: Adapter<*>? = null
        set(value) {
            if (field === value) return
            field?.observers?.remove(this)
            removeAllViews()
            holders.clear()
            field = value
            value?.observers?.add(this)
            rebind()
        }

    /**
     * With no LayoutManager set, this is false and the items are still laid out vertically. The
     * library's RecyclerView lays out no items without a LayoutManager.
     */
    private val horizontal get() = (layoutManager as? LinearLayoutManager)?.orientation == HORIZONTAL

    fun scrollToPosition(position: Int) {
        if (position !in holders.indices) return
        if (isLaidOut && !isLayoutRequested) reveal(holders[position].itemView) else pendingScroll = position
    }

    /**
     * Gives a holder for any position in range, since every position has one here. The library
     * returns null for positions whose views are not currently attached.
     */
    fun findViewHolderForAdapterPosition(position: Int): ViewHolder? = holders.getOrNull(position)

    /** Creates and binds holders for every position of the adapter. */
    internal fun rebind() {
        @Suppress("UNCHECKED_CAST")
        val current = adapter as Adapter<ViewHolder>? ?: return
        val count = current.getItemCount()
        for (position in 0 until count) {
            val type = current.getItemViewType(position)
            var holder = holders.getOrNull(position)
            if (holder == null || holder.itemViewType != type) {
                holder?.let { removeView(it.itemView) }
                holder = current.onCreateViewHolder(this, type)
                holder.itemViewType = type
                val params = holder.itemView.layoutParams
                holder.itemView.layoutParams = when (params) {
                    null -> generateDefaultLayoutParams()
                    is LayoutParams -> params
                    is MarginLayoutParams -> LayoutParams(params)
                    else -> LayoutParams(params.width, params.height)
                }
                if (position < holders.size) holders[position] = holder else holders += holder
                addView(holder.itemView, position)
            }
            holder.bindingAdapterPosition = position
            current.onBindViewHolder(holder, position)
        }
        while (holders.size > count) {
            val gone = holders.removeAt(holders.lastIndex)
            gone.bindingAdapterPosition = NO_POSITION
            removeView(gone.itemView)
        }
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var along = 0
        var across = 0
        for (holder in holders) {
            val child = holder.itemView
            if (child.visibility == GONE) continue
            val lp = child.layoutParams as LayoutParams
            if (horizontal) {
                val childWidth = if (lp.width >= 0) MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                else MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                val childHeight = getChildMeasureSpec(heightMeasureSpec, paddingTop + paddingBottom + lp.topMargin + lp.bottomMargin, lp.height)
                child.measure(childWidth, childHeight)
                along += child.measuredWidth + lp.marginStart + lp.marginEnd
                across = maxOf(across, child.measuredHeight + lp.topMargin + lp.bottomMargin)
            } else {
                val childWidth = getChildMeasureSpec(widthMeasureSpec, paddingLeft + paddingRight + lp.marginStart + lp.marginEnd, lp.width)
                val childHeight = if (lp.height >= 0) MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                else MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                child.measure(childWidth, childHeight)
                along += child.measuredHeight + lp.topMargin + lp.bottomMargin
                across = maxOf(across, child.measuredWidth + lp.marginStart + lp.marginEnd)
            }
        }
        val wantedWidth = paddingLeft + paddingRight + if (horizontal) along else across
        val wantedHeight = paddingTop + paddingBottom + if (horizontal) across else along
        setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec), resolveSize(wantedHeight, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var x = paddingLeft
        var y = paddingTop
        for (holder in holders) {
            val child = holder.itemView
            if (child.visibility == GONE) continue
            val lp = child.layoutParams as LayoutParams
            if (horizontal) {
                x += lp.marginStart
                child.layout(x, y + lp.topMargin, x + child.measuredWidth, y + lp.topMargin + child.measuredHeight)
                x += child.measuredWidth + lp.marginEnd
            } else {
                y += lp.topMargin
                child.layout(x + lp.marginStart, y, x + lp.marginStart + child.measuredWidth, y + child.measuredHeight)
                y += child.measuredHeight + lp.bottomMargin
            }
        }
        val pending = pendingScroll
        pendingScroll = NO_POSITION
        if (pending in holders.indices) reveal(holders[pending].itemView, inLayout = true) else clampScroll()
    }

    override fun requestChildFocus(child: View?, focused: View?) {
        super.requestChildFocus(child, focused)
        if (child != null && child.parent === this) reveal(child)
    }

    /** Scrolls the least amount that shows [child] whole (its start edge first if it is too big). */
    private fun reveal(child: View, inLayout: Boolean = false) {
        if (!inLayout && (width == 0 || height == 0 || isLayoutRequested)) {
            pendingScroll = holders.indexOfFirst { it.itemView === child }
            return
        }
        val lp = child.layoutParams as LayoutParams
        if (horizontal) {
            val start = child.left - lp.marginStart - paddingLeft
            val end = child.right + lp.marginEnd - width + paddingRight
            val target = when {
                start < scrollX -> start
                end > scrollX -> minOf(end, start)
                else -> scrollX
            }
            scrollTo(target, 0)
        } else {
            val start = child.top - lp.topMargin - paddingTop
            val end = child.bottom + lp.bottomMargin - height + paddingBottom
            val target = when {
                start < scrollY -> start
                end > scrollY -> minOf(end, start)
                else -> scrollY
            }
            scrollTo(0, target)
        }
        clampScroll()
    }

    private fun clampScroll() {
        val last = holders.lastOrNull { it.itemView.visibility != GONE }?.itemView
        if (last == null) { scrollTo(0, 0); return }
        val lp = last.layoutParams as LayoutParams
        if (horizontal) {
            val max = (last.right + lp.marginEnd + paddingRight - width).coerceAtLeast(0)
            scrollTo(scrollX.coerceIn(0, max), 0)
        } else {
            val max = (last.bottom + lp.bottomMargin + paddingBottom - height).coerceAtLeast(0)
            scrollTo(0, scrollY.coerceIn(0, max))
        }
    }

    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams =
        if (horizontal) LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        else LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    override fun generateLayoutParams(attrs: AttributeSet?): ViewGroup.LayoutParams = LayoutParams(context, attrs)
    override fun generateLayoutParams(p: ViewGroup.LayoutParams?): ViewGroup.LayoutParams = when (p) {
        null -> generateDefaultLayoutParams()
        is MarginLayoutParams -> LayoutParams(p)
        else -> LayoutParams(p.width, p.height)
    }
    override fun checkLayoutParams(p: ViewGroup.LayoutParams?) = p is LayoutParams

    open class LayoutParams : ViewGroup.MarginLayoutParams {
        constructor(width: Int, height: Int) : super(width, height)
        constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
        constructor(source: ViewGroup.MarginLayoutParams) : super(source)
    }

    abstract class ViewHolder(@JvmField val itemView: View) {
        /** Position this holder was last bound to, NO_POSITION once removed. */
        var bindingAdapterPosition: Int = NO_POSITION
            internal set
        internal var itemViewType = 0
    }

    abstract class Adapter<VH : ViewHolder> {
        internal val observers = ArrayList<RecyclerView>()

        abstract fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH
        abstract fun onBindViewHolder(holder: VH, position: Int)
        abstract fun getItemCount(): Int
        open fun getItemViewType(position: Int): Int = 0

        /**
         * This stub rebinds every position right away, inside this call. The library's
         * RecyclerView only marks the data as changed and binds the items during its next layout
         * pass.
         */
        fun notifyDataSetChanged() {
            observers.toList().forEach { it.rebind() }
        }
    }

    abstract class LayoutManager

    abstract class ItemAnimator

    companion object {
        const val HORIZONTAL = 0
        const val VERTICAL = 1
        const val NO_POSITION = -1
    }
}
