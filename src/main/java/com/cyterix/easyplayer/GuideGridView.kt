/*
 * Shows adapter rows as a vertically scrolling list inside a FrameLayout: each row is a child
 * placed at a fixed top margin, and the whole container is scrolled with scrollTo to the offset
 * held by a GuideViewport. Touches, flings, selection calls and adapter notifications all change
 * the viewport and then call refreshRows. refreshRows binds the viewport to the item count and
 * height, drops rows outside a small window around the visible range, creates the missing ones and
 * reports changes to the visible range. Adapter changes that arrive while a finger is down are
 * held back until release, and nothing is refreshed while detached.
 */
package com.cyterix.easyplayer

import android.content.Context
import android.database.DataSetObserver
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.OverScroller
import kotlin.math.abs

class GuideGridView(
    context: Context,
    private val rowHeight: Int,
) : FrameLayout(context) {
    /**
     * Rows sit one stride apart, leaving a 4-pixel gap below each row; with rowHeight 100 the
     * stride is 104 and row 3 starts at 312.
     */
    private val rowStride = rowHeight + 4
    private val viewport = GuideViewport(rowStride, rowHeight)
    private val fling = OverScroller(context)
    /**
     * Maps each adapter position to the child view currently added for it; rows are created by
     * getView with a null convertView.
     */
    private val renderedRows = mutableMapOf<Int, View>()
    /**
     * Drives a fling one animation frame at a time: it advances the scroller, moves the viewport
     * to the scroller's y, refreshes without rebinding, and reposts itself until the scroller
     * finishes.
     */
    private val flingFrame = object : Runnable {
        override fun run() {
            if (fling.computeScrollOffset()) {
                viewport.scrollTo(fling.currY)
                refreshRows(rebind = false)
                if (!fling.isFinished) {
                    postOnAnimation(this)
                }
            }
        }
    }
    private val config = ViewConfiguration.get(context)
    private var downX = 0f
    private var downY = 0f
    private var lastY = 0f
    private var dragging = false
    private var pointerDown = false
    /**
     * Set when adapter changes arrive during a touch; finishPointer turns it into a full refresh
     * after release.
     */
    private var refreshPending = false
    private var detached = false
    private var velocity: VelocityTracker? = null
    /**
     * Last first row and row count reported to onVisibleRowsChanged; the -1 sentinel makes the
     * next refresh report again.
     */
    private var notifiedFirst = NotifiedNone
    private var notifiedCount = NotifiedNone
    private val observer = object : DataSetObserver() {
        override fun onChanged() {
            // A full rebuild mid-gesture would replace the children under the finger, so the
            // refresh waits for finishPointer.
            if (pointerDown) {
                refreshPending = true
            } else {
                refreshRows()
            }
        }

        override fun onInvalidated() = onChanged()
    }

    /**
     * Moves the observer from the old adapter to the new one and clears notifiedFirst, so the
     * listener hears about the new range even when the first visible row is unchanged.
     */
    var adapter: BaseAdapter? = null
        set(value) {
            field?.unregisterDataSetObserver(observer)
            field = value
            value?.registerDataSetObserver(observer)
            notifiedFirst = NotifiedNone
            refreshRows()
        }

    val firstVisiblePosition: Int
        get() = viewport.first
    val lastVisiblePosition: Int
        get() = viewport.last
    val selectedItemPosition: Int
        get() = viewport.selected
    val scrollPosition: Int
        get() = viewport.offset
    var onVisibleRowsChanged: ((Int, Int) -> Unit)? = null

    /**
     * Focus stays on the grid itself and rows can never take it; selection is driven through
     * select instead.
     */
    init {
        isFocusable = true
        isFocusableInTouchMode = false
        isClickable = true
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        clipChildren = true
        clipToPadding = true
    }

    /**
     * Stops any fling and binds the viewport to the current count and height before selecting. It
     * then refreshes without rebinding and flips the highlight directly on the old and new
     * rendered rows when they are GuideRowFrame views; rows outside the retained window are
     * skipped.
     */
    fun select(index: Int) {
        fling.forceFinished(true)
        viewport.bind(adapter?.count ?: 0, height)
        val old = viewport.selected
        viewport.select(index)
        refreshRows(false)
        if (old != viewport.selected) {
            (renderedRows[old] as? GuideRowFrame)?.showSelection?.invoke(false)
            (renderedRows[viewport.selected] as? GuideRowFrame)?.showSelection?.invoke(true)
        }
    }

    fun resetSelection() {
        fling.forceFinished(true)
        viewport.reset()
        notifiedFirst = NotifiedNone
        refreshRows()
    }

    /**
     * Binds first so the viewport knows the item count and height before the saved index and pixel
     * offset are applied.
     */
    fun restore(index: Int, pixels: Int) {
        fling.forceFinished(true)
        viewport.bind(adapter?.count ?: 0, height)
        viewport.restore(index, pixels)
        refreshRows()
    }

    /**
     * With rebind true, every rendered row is discarded and recreated from the adapter; with
     * false, only rows leaving the retained window are removed, which is what scrolling uses.
     */
    private fun refreshRows(rebind: Boolean = true) {
        if (detached) return
        viewport.bind(adapter?.count ?: 0, height)
        val source = adapter
        // No rows are shown until the view has a height and the adapter has items. For visible
        // rows 5..9 of 10 items, the retained window is 3..9, because 11 is clamped to count - 1.
        val active = if (height > 0 && source != null && source.count > 0) {
            viewport.first..viewport.last
        } else {
            IntRange.EMPTY
        }
        // Keep two extra rows rendered on each side of the visible range.
        val retained = if (active.isEmpty()) active else {
            (active.first - 2).coerceAtLeast(0)..(active.last + 2).coerceAtMost(source!!.count - 1)
        }

        val iterator = renderedRows.entries.iterator()
        while (iterator.hasNext()) {
            val row = iterator.next()
            if (rebind || row.key !in retained) {
                removeView(row.value)
                iterator.remove()
            }
        }

        source?.let {
            for (position in retained) {
                if (position !in renderedRows) {
                    val row = it.getView(position, null, this)
                    addView(row, LayoutParams(LayoutParams.MATCH_PARENT, rowHeight).apply {
                        topMargin = position * rowStride
                    })
                    renderedRows[position] = row
                }
            }
        }
        // Rows keep fixed top margins, so scrolling the container itself is what moves them into
        // view.
        scrollTo(0, viewport.offset)

        val count = active.count()
        // The listener is called only when the first visible row or the number of visible rows
        // changes; an empty range reports a count of 0.
        if (viewport.first != notifiedFirst || count != notifiedCount) {
            notifiedFirst = viewport.first
            notifiedCount = count
            onVisibleRowsChanged?.invoke(viewport.first, count)
        }
        // The announced position is one-based: selected index 0 of 30 items reads as Channel 1 of
        // 30.
        contentDescription = if (active.isEmpty()) null else {
            "Channel ${viewport.selected + 1} of ${source!!.count}"
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Height decides the visible range; posting runs the refresh after the current layout pass
        // instead of adding children inside it.
        if (h != oldh) post { refreshRows() }
    }

    /**
     * Lets children see taps but takes over the gesture once the finger moves vertically more than
     * the touch slop and more than it moved sideways. It also stops the parent from stealing the
     * gesture.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                pointerDown = true
                fling.forceFinished(true)
                downX = ev.x
                downY = ev.y
                lastY = ev.y
                dragging = false
                velocity?.recycle()
                // A new tracker is made for each gesture and recycled on release, cancel or
                // detach.
                velocity = VelocityTracker.obtain().apply { addMovement(ev) }
            }
            MotionEvent.ACTION_MOVE -> if (
                abs(ev.y - downY) > config.scaledTouchSlop && abs(ev.y - downY) > abs(ev.x - downX)
            ) {
                dragging = true
                lastY = ev.y
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> finishPointer().also {
                velocity?.recycle()
                velocity = null
            }
        }
        return false
    }

    /**
     * The posted check skips the refresh if a new touch began before it ran, so the deferral stays
     * in force for that gesture.
     */
    private fun finishPointer() {
        pointerDown = false
        if (refreshPending) {
            post {
                if (!pointerDown && refreshPending) {
                    refreshPending = false
                    refreshRows()
                }
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        velocity?.addMovement(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> lastY = event.y
            MotionEvent.ACTION_MOVE -> {
                // A finger moving up gives a positive delta.
                val delta = (lastY - event.y).toInt()
                lastY = event.y
                if (delta != 0) {
                    viewport.scroll(delta)
                    refreshRows(false)
                }
                dragging = true
            }
            MotionEvent.ACTION_UP -> {
                finishPointer()
                if (dragging) {
                    velocity?.computeCurrentVelocity(1000, config.scaledMaximumFlingVelocity.toFloat())
                    // Velocity is negated because a downward swipe must lower the offset; the
                    // fling is bounded to 0..maximumOffset.
                    val speed = -((velocity?.yVelocity ?: 0f).toInt())
                    if (abs(speed) > config.scaledMinimumFlingVelocity) {
                        fling.fling(0, viewport.offset, 0, speed, 0, 0, 0, viewport.maximumOffset)
                        // Dropping any queued frame first keeps only one fling runnable in flight.
                        removeCallbacks(flingFrame)
                        postOnAnimation(flingFrame)
                    }
                }
                velocity?.recycle()
                velocity = null
                dragging = false
            }
            MotionEvent.ACTION_CANCEL -> {
                finishPointer()
                velocity?.recycle()
                velocity = null
                dragging = false
            }
            else -> return super.onTouchEvent(event)
        }
        return true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        detached = false
        // Changes that arrived while detached were dropped, so the rows are rebuilt once attached.
        post { refreshRows() }
    }

    /**
     * Replaces a single rendered row in place, reusing its child index and layout params so its
     * top margin is kept. Unrendered or out-of-range indices are ignored, and during a touch the
     * request becomes a full deferred refresh.
     */
    fun rebindRow(index: Int) {
        if (detached) return
        if (pointerDown) {
            refreshPending = true
            return
        }
        val source = adapter ?: return
        val old = renderedRows[index] ?: return
        if (index !in 0 until source.count) return

        val replacement = source.getView(index, null, this)
        val position = indexOfChild(old)
        val params = old.layoutParams
        removeViewAt(position)
        addView(replacement, position, params)
        renderedRows[index] = replacement
    }

    /**
     * Stops the fling and its frame callback and releases the tracker; the detached flag then
     * turns refreshes and rebinds into no-ops until the view is reattached, which refreshes.
     */
    override fun onDetachedFromWindow() {
        detached = true
        fling.forceFinished(true)
        removeCallbacks(flingFrame)
        velocity?.recycle()
        velocity = null
        super.onDetachedFromWindow()
    }

    private companion object {
        const val NotifiedNone = -1
    }
}
