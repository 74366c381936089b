/*
 * Game status categories, each carrying the text shown for it.
 */
package com.cyterix.easyplayer

enum class SportsState(val label: String) { LIVE("LIVE"), UPCOMING("Upcoming"), FINAL("Final"), OTHER("Status") }
