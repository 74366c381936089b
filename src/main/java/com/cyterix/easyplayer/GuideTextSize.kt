/*
 * Guide text groups, each with a label and its own preference key. The choices and offsets lists
 * run in parallel and are read by the same stored index.
 */
package com.cyterix.easyplayer

/** Independently adjustable guide text groups persisted per device. */
enum class GuideTextSize(val label: String) {
    CHANNEL("Channel names"),
    CATEGORY("Category names"),
    PROGRAMME("Programme text");

    val preference: String get() = "guide_text_size_${name.lowercase()}"

    companion object {
        val choices = listOf("Small", "Default", "Large", "Extra large")
        val offsets = listOf(-2f, 0f, 3f, 6f)
    }
}

/*
 * Turns stored per-group guide text choices into text sizes and name-row heights. Every helper
 * reads the choice through guideTextChoice, which clamps it to a valid index.
 */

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
