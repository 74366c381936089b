/*
 * Holds one owner's selection, sort index, category and search query.
 */
package com.cyterix.easyplayer

internal class LibraryState(val owner: String) {
    var selected: String? = null
    var sort = 0
    var category = ""
    var query = ""
}
