/*
 * Holds one poster tile's views and gives its frame AbsListView layout params of the given width
 * and height.
 */
package com.cyterix.easyplayer

import android.widget.AbsListView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

internal class PosterTile(
    width: Int,
    height: Int,
    val image: ImageView,
    val title: TextView,
    val mark: TextView,
    val frame: FrameLayout
) {
    init {
        frame.layoutParams = AbsListView.LayoutParams(width, height)
    }
}
