/*
 * Creates a clickable, focusable glass tile, places it in the parent, and then adds an icon and a
 * label inside it. Large tiles stack a 78-unit icon over a centred title. Small tiles put a
 * 30-unit icon at the left and a one-line, end-ellipsised label beside it.
 */
package com.cyterix.easyplayer

import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout

/** Builds a focusable glass home tile with an icon and a label. */
fun NNActivity.homeGlassTile(
    parent: FrameLayout,
    text: String,
    glyph: String,
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    large: Boolean,
    action: () -> Unit
): FrameLayout {
    val tile = FrameLayout(this).apply {
        background = glassRow(accent, false, if (large) 22f else 14f)
        isFocusable = true
        isClickable = true
        // Blocking descendant focus keeps D-pad focus on the tile itself, so its click listener
        // handles activation.
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        contentDescription = text
        setOnClickListener { action() }
    }
    val card = place(parent, tile, x, y, width, height)
    if (large) {
        val icon = 78
        // Known glyphs map to specific icon names, and any other glyph is simply prefixed with
        // glass_.
        place(
            card,
            HomeMockupIcon(this, when (glyph) { "guide" -> "glass_guide"; "live" -> "glass_tv"; "sports" -> "glass_soccer"; "user" -> "glass_playlist"; else -> "glass_$glyph" }, Color.WHITE),
            (width - icon) / 2,
            (height - 142) / 2,
            icon,
            icon
        )
        // The icon and title form a block 142 tall, centred vertically, with the label 94 below
        // the icon's top; for a height of 200, the icon sits at 29 and the label at 123.
        title(card, text, 12, (height - 142) / 2 + 94, width - 24, 48, 32f, true).gravity = Gravity.CENTER
    } else {
        val icon = 30
        place(
            card,
            HomeMockupIcon(this, when (glyph) { "guide" -> "glass_guide"; "live" -> "glass_tv"; "sports" -> "glass_soccer"; "user" -> "glass_playlist"; else -> "glass_$glyph" }, Color.WHITE),
            18,
            (height - icon) / 2,
            icon,
            icon
        )
        title(card, text, 60, 0, width - 68, height, 20f, false).apply {
            gravity = Gravity.CENTER_VERTICAL
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
    }
    return card
}
