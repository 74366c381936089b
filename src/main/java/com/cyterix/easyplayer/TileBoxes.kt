/*
 * Result of tile layout: icon and caption boxes plus stacking flag.
 */
package com.cyterix.easyplayer

data class TileBoxes(val icon: LayoutBox, val caption: LayoutBox, val vertical: Boolean)
