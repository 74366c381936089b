/*
 * Mutable state of one content update for an account: section statuses in fixed order, all
 * "Waiting" at first, plus loaded catalogs, failures and a repaint callback.
 */
package com.cyterix.easyplayer

class ContentUpdateRun(val generation: Int, val accountId: String, var returnTo: String, var automatic: Boolean = false) {
    val statuses = linkedMapOf("live" to "Waiting", "vod" to "Waiting", "series" to "Waiting", "guide" to "Waiting")
    val catalogs = mutableMapOf<String, List<Channel>>()
    val categories = mutableMapOf<String, List<Category>>()
    val failed = mutableSetOf<String>()
    var done = false
    var guideRunning = false
    var guideFailure: String? = null
    var paint: (() -> Unit)? = null
}
