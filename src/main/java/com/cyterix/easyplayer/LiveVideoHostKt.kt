/*
 * Finds the LiveVideoHost holding the primary video, else the video layer's first child, else adds
 * a new 1x1 one. It then docks that host on the anchor and returns its PlayerView.
 */
package com.cyterix.easyplayer

import android.view.View
import android.widget.FrameLayout

import androidx.media3.ui.PlayerView

fun NNActivity.liveVideoSurface(anchor: View?): PlayerView =
    (primaryVideo?.parent as? LiveVideoHost
        ?: (ui.videoLayer.getChildAt(0) as? LiveVideoHost)
        ?: LiveVideoHost(this).also {
            ui.videoLayer.addView(
                it,
                FrameLayout.LayoutParams(
                    1,
                    1
                )
            )
        }).let {
        it.dock(anchor)
        it.video
    }
