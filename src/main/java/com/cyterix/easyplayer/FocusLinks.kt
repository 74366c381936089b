/*
 * Holds the node ids that focus moves to in each direction and forward.
 */
package com.cyterix.easyplayer

data class FocusLinks(val left: Int, val right: Int, val up: Int, val down: Int, val forward: Int)
