/*
 * Builds the layout chooser screen: three focusable cards preview the 2-, 3- and 4-screen
 * arrangements using MultiviewLayout.boxes. Clicking a card records the choice, and Continue saves
 * it to preferences before opening playback. A side-sheet variant offers the same three layouts
 * through a callback, and swapMultiviewSlots moves entries between slot keys in the per-slot maps.
 */
package com.cyterix.easyplayer

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * A missing entry and a null entry look the same to remove, so the other key is left empty rather
 * than set to null: swapping 0 and 1 in {0: A} gives {1: A}.
 */
fun <T> swapMultiviewSlots(items: MutableMap<Int, T>, from: Int, to: Int) {
    if (from == to) return
    val fromItem = items.remove(from)
    val toItem = items.remove(to)
    if (fromItem != null) items[to] = fromItem
    if (toItem != null) items[from] = toItem
}

fun NNActivity.showMultiview() {
    if (!multiviewVisible) return showHome()
    scene("multi_layout", { showHome() }, { showMultiview() })
    // Clamping keeps cards[selected - 2] below within indices 0 to 2, even if the stored
    // preference is out of range.
    var selected = prefs.getInt("multi_count", 2).coerceIn(2, 4)
    title(stage, "Multiview", 28, 100, ui.dw - 56, 52, 36f, true)
    title(stage, "Choose how you want to watch.", 28, 154, ui.dw - 56, 32, 22f, false, MaterialSurfaces.onSurfaceVariant)
    val cards = mutableListOf<View>()
    val cardWidth = (ui.dw - 88) / 3
    for (option in 2..4) {
        val card = place(stage, FrameLayout(this).apply {
            isFocusable = true; isClickable = true; background = glassRow(accent, false, 20f)
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }, 28 + (option - 2) * (cardWidth + 16), 220, cardWidth, 260)
        // The previews reuse the real layout math, scaled to a 140 px high area and shifted inside
        // the card.
        MultiviewLayout.boxes(option, cardWidth - 36, 140).forEachIndexed { index, box ->
            title(card, "${index + 1}", box.x + 18, box.y + 20, box.width, box.height, 25f, true).apply {
                gravity = Gravity.CENTER; background = panel(MaterialSurfaces.surface, MaterialSurfaces.outline, 8f)
            }
        }
        title(card, "$option screens", 18, 178, cardWidth - 36, 38, 29f, true).gravity = Gravity.CENTER
        title(card, when (option) { 2 -> "Side by side"; 3 -> "Main + two"; else -> "Equal grid" }, 18, 220, cardWidth - 36, 28, 20f, false, MaterialSurfaces.onSurfaceVariant).gravity = Gravity.CENTER
        // A click changes only the local selected value and the highlight; nothing is saved until
        // Continue.
        card.setOnClickListener { selected = option; cards.forEachIndexed { i, v -> v.isSelected = i + 2 == selected } }
        cards += card
    }
    title(stage, "Audio follows the selected screen", 28, 510, ui.dw - 56, 48, 22f).apply {
        gravity = Gravity.CENTER; background = panel(MaterialSurfaces.container, MaterialSurfaces.outlineVariant, 14f)
    }
    val continueTile = tile(stage, "Continue", "none", ui.dw / 2 - 170, 590, 340, 56, false, true) {
        prefs.edit().putInt("multi_count", selected).apply(); showMultiviewPlayback()
    }
    title(stage, "Each playing screen uses a provider connection.", 28, ui.dh - 42 + stage.contentTopOffset, ui.dw - 56, 28, 17f, false, MaterialSurfaces.onSurfaceVariant).gravity = Gravity.CENTER
    linkRows(listOf(cards, listOf(continueTile)))
    // Highlights and focuses the card for the saved count.
    cards[selected - 2].isSelected = true; initialFocus(cards[selected - 2])
}

/**
 * Each action hands its screen count, 2 to 4, to the selected callback.
 */
fun NNActivity.showMultiviewLayouts(current: Int, selected: (Int) -> Unit) = showSideSheet(
    "Multiview layout",
    (2..4).map { SheetAction("$it screens", when (it) { 2 -> "Side by side"; 3 -> "Main + two"; else -> "Equal grid" }) { selected(it) } },
)
