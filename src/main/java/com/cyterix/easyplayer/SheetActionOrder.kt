/*
 * Orders sheet actions by title in a fixed sequence, from "Audio track" to "Stream information".
 * Any other title ranks 6, after all of them, and two unknown titles compare equal.
 */
package com.cyterix.easyplayer

internal class SheetActionOrder : Comparator<SheetAction> {
    override fun compare(a: SheetAction, b: SheetAction) = compareValues(
        when (a.title) {
            "Audio track" -> 0
            "Subtitles" -> 1
            "Picture size" -> 2
            "Reconnect stream" -> 3
            "Record" -> 4
            "Stream information" -> 5

            else -> 6
        },
        when (b.title) {
            "Audio track" -> 0
            "Subtitles" -> 1
            "Picture size" -> 2
            "Reconnect stream" -> 3
            "Record" -> 4
            "Stream information" -> 5

            else -> 6
        }
    )
}
