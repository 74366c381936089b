/*
 * Holds one schedule entry and formats its start and end epoch milliseconds as a 12-hour range,
 * e.g. "9:00 PM – 10:30 PM".
 */
package com.cyterix.easyplayer

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class Programme(val title: String, val description: String, val start: Long, val end: Long) {
    fun time(): String {
        val format = SimpleDateFormat("h:mm a", Locale.getDefault())
        return "${format.format(Date(start))} – ${format.format(Date(end))}"
    }
}
