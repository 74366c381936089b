/*
 * One row of the move dialog of ListOrdering: the id that is saved and the name that is shown.
 */
package com.cyterix.easyplayer

internal data class OrderRow(val id: String, val name: String)
