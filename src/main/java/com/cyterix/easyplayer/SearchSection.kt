/*
 * Each section has a label; ALL and NOW default to an empty catalog.
 */
package com.cyterix.easyplayer

internal enum class SearchSection(val label: String, val catalog: String = "") {
    ALL("All"),
    LIVE("Live TV", "live"),
    MOVIES("Movies", "vod"),
    SERIES("Series", "series"),
    NOW("On now"),
}
