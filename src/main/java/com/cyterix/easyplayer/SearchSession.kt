/*
 * Holds mutable search state; catalog and selection start null, query empty, section ALL.
 */
package com.cyterix.easyplayer

internal class SearchSession(val account: Account?, val preview: Boolean) {
    var catalog: SearchCatalog? = null
    var selected: SearchKey? = null
    var query = ""
    var section = SearchSection.ALL
}
