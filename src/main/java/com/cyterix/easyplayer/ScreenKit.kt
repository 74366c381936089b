/*
 * Screen building blocks shared by the activity and the plain view classes: placing a view at
 * design coordinates, rounded panels, focus highlights, unplaced text labels and the NNTile button.
 */
package com.cyterix.easyplayer

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.material.shape.MaterialShapeDrawable

/** Adds view to parent at x, y with size w by h, giving it an id when it has none. */
fun <T : View> place(parent: ViewGroup, view: T, x: Int, y: Int, w: Int, h: Int): T {
    if (view.id == View.NO_ID) view.id = View.generateViewId()
    parent.addView(view, FrameLayout.LayoutParams(w, h).apply { leftMargin = x; topMargin = y })
    return view
}

@JvmName("placeIn")
fun <T : View> ViewGroup.place(view: T, x: Int, y: Int, w: Int, h: Int): T = place(this, view, x, y, w, h)

/** Rounded rectangle filled with fill and outlined with stroke; 0 leaves either out. */
fun panel(fill: Int, stroke: Int, radius: Float, strokeWidth: Int = 1): MaterialShapeDrawable = MaterialShapeDrawable().apply {
    setColor(fill)
    cornerRadius = radius
    if (stroke != 0 && strokeWidth > 0) setStroke(strokeWidth, stroke)
}

@JvmName("panelFilled")
fun Int.panel(stroke: Int, radius: Float, strokeWidth: Int = 1): MaterialShapeDrawable = panel(this, stroke, radius, strokeWidth)

/** Transparent at rest, accent highlight when focused, pressed or selected, or always when active. */
fun focusBackground(accent: Int, active: Boolean = false, radius: Float = 12f, strokeWidth: Int = 2): Drawable = StateListDrawable().apply {
    val lit = panel(ThemeGradient.focusFill(accent), accent, radius, strokeWidth)
    addState(intArrayOf(android.R.attr.state_focused), lit)
    addState(intArrayOf(android.R.attr.state_pressed), lit)
    addState(intArrayOf(android.R.attr.state_selected), lit)
    addState(intArrayOf(), if (active) lit else ColorDrawable(Color.TRANSPARENT))
}

@JvmName("focusBackgroundOf")
fun Int.focusBackground(active: Boolean = false, radius: Float = 12f, strokeWidth: Int = 2): Drawable = focusBackground(this, active, radius, strokeWidth)

/** Unplaced text in px size; the caller adds it to a layout. */
fun label(context: Context, text: String, size: Float, bold: Boolean = false, tone: Int = Color.WHITE): TextView = TextView(context).apply {
    this.text = text
    setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    setTextColor(tone)
    typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    includeFontPadding = false
}

/** Focusable button with an optional icon and a caption, laid out by TileGeometry. */
class NNTile(context: Context, caption: String, private val icon: String, private val accent: Int, active: Boolean, primary: Boolean) : FrameLayout(context) {
    private val glyph = NNIcon(context, icon)
    private val text = label(context, caption, 22f, true).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END }
    var caption: String
        get() = text.text.toString()
        set(value) { text.text = value; requestLayout() }

    init {
        isFocusable = true
        isClickable = true
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        contentDescription = caption
        background = if (primary) StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), panel(accent, Color.WHITE, 12f, 3))
            addState(intArrayOf(), panel(accent, 0, 12f))
        } else glassRow(accent, active, 12f)
        if (icon != "none") addView(glyph)
        addView(text)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = r - l; val h = b - t
        text.textSize.let { if (it > h * .42f) text.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * .42f) }
        val boxes = TileGeometry.measure(w, h, icon != "none", text.paint.measureText(caption).toInt())
        text.gravity = if (boxes.vertical || icon == "none") Gravity.CENTER else Gravity.CENTER_VERTICAL or Gravity.START
        fun View.box(b: LayoutBox) {
            measure(MeasureSpec.makeMeasureSpec(b.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(b.height, MeasureSpec.EXACTLY))
            layout(b.x, b.y, b.x + b.width, b.y + b.height)
        }
        if (icon != "none") glyph.box(boxes.icon)
        text.box(boxes.caption)
    }
}

