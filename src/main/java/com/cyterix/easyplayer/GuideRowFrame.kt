/*
 * A guide row container that stops selection and activation from reaching its children and leaves
 * highlighting to a callback supplied by the caller.
 */
package com.cyterix.easyplayer

import android.content.Context
import android.widget.FrameLayout

internal class GuideRowFrame(context: Context) : FrameLayout(context) {
    var showSelection: (Boolean) -> Unit = {}
    // Selection and activation are not pushed down to the cells; showSelection handles them instead.
    override fun dispatchSetSelected(selected: Boolean) = Unit
    override fun dispatchSetActivated(activated: Boolean) = Unit
}
