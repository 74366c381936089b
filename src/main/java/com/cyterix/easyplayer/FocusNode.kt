/*
 * A focusable item's id and horizontal center, used for nearest-node matching.
 */
package com.cyterix.easyplayer

data class FocusNode(val id: Int, val centerX: Int)
