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
