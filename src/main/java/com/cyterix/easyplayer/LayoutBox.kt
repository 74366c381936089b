/*
 * A rectangle in design pixels: left x, top y, width and height.
 */
package com.cyterix.easyplayer

data class LayoutBox(val x: Int, val y: Int, val width: Int, val height: Int)
