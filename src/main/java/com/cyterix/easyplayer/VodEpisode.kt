/*
 * One episode: its playable Channel, an optional number, plot and duration text.
 */
package com.cyterix.easyplayer

data class VodEpisode(val item: Channel, val number: Int?, val plot: String, val duration: String)
