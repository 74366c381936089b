/*
 * Turns stored per-group guide text choices into text sizes and name-row heights. Every helper
 * reads the choice through guideTextChoice, which clamps it to a valid index.
 */
@file:JvmName("GuideTextSizeKt")

package com.cyterix.easyplayer

/** Sanitised choice for one guide text group. */
fun NNActivity.guideTextChoice(field: GuideTextSize): Int {
    // With no stored value, channel and category names fall back to Large when the older
    // large_text flag is set, and to Default otherwise.
    val migrated = if (field != GuideTextSize.PROGRAMME && prefs.getBoolean("large_text", false)) 2 else 1
    return prefs.getInt(field.preference, migrated).coerceIn(GuideTextSize.choices.indices)
}

/** Returns the requested text size: the base size shifted by the chosen offset. */
fun NNActivity.guideText(field: GuideTextSize, base: Float): Float =
    base + GuideTextSize.offsets[guideTextChoice(field)]

/** Expands row height for the selected channel/category size. */
fun NNActivity.guideNameRowHeight(field: GuideTextSize, base: Int): Int = when (guideTextChoice(field)) {
    2 -> maxOf(base, 54)
    3 -> maxOf(base, 66)
    else -> base
}
