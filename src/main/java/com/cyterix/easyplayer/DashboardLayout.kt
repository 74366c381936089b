/*
 * The content kinds the home dashboard and the saved lists cover: live TV, movies and series.
 */
package com.cyterix.easyplayer

object DashboardLayout {
    val kinds: List<String> = listOf("live", "vod", "series")
}
