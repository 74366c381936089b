/*
 * FrameLayout that carries a mutable top offset, which starts at zero.
 */
package com.cyterix.easyplayer

import android.content.Context
import android.widget.FrameLayout

open class ContentStage(context: Context) : FrameLayout(context) {
    var contentTopOffset = 0
}
