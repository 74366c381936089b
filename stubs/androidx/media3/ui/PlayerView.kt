/*
 * Stand-in for androidx.media3.ui.PlayerView: a black FrameLayout holding the video surface
 * (SurfaceView, or TextureView when inflated with app:surface_type="texture_view") inside an
 * AspectRatioFrameLayout that follows the selected video track's width/height and resizeMode.
 * Nothing is drawn on the surface (the stand-in player decodes nothing), and there is no
 * controller UI: useController is only kept. From XML it reads, by attribute name,
 * surface_type (none=0, surface_view=1, texture_view=2), use_controller (boolean) and
 * resize_mode (fit=0, fill=3, zoom=4).
 */
package androidx.media3.ui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.Tracks

class PlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    private val contentFrame = AspectRatioFrameLayout(context)
    private val tracksListener = object : Player.Listener {
        override fun onTracksChanged(tracks: Tracks) = updateAspectRatio()
    }

    /** The view the video would be rendered into; null with surface_type="none". */
    val videoSurfaceView: View?

    var useController: Boolean = true

    var resizeMode: Int
        get() = contentFrame.resizeMode
        set(value) { contentFrame.resizeMode = value }

    var player: Player? = null
        set(value) {
            if (field === value) return
            field?.removeListener(tracksListener)
            field = value
            value?.addListener(tracksListener)
            updateAspectRatio()
        }

    init {
        var surfaceType = SURFACE_VIEW
        var mode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        if (attrs != null) for (i in 0 until attrs.attributeCount) {
            val value = attrs.getAttributeValue(i)
            val number = value?.let { runCatching { Integer.decode(it) }.getOrNull() }
            when (attrs.getAttributeName(i).substringAfterLast(':')) {
                "surface_type" -> surfaceType = when (value) {
                    "none" -> NONE; "texture_view" -> TEXTURE_VIEW; "surface_view" -> SURFACE_VIEW
                    else -> number ?: SURFACE_VIEW
                }
                "use_controller" -> useController = value != "false" && number != 0
                "resize_mode" -> mode = when (value) {
                    "fit" -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                    "fill" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                    "zoom" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    else -> number ?: AspectRatioFrameLayout.RESIZE_MODE_FIT
                }
            }
        }
        setBackgroundColor(Color.BLACK)
        contentFrame.resizeMode = mode
        videoSurfaceView = when (surfaceType) {
            NONE -> null
            TEXTURE_VIEW -> TextureView(context)
            else -> SurfaceView(context)
        }
        videoSurfaceView?.let { contentFrame.addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
        addView(contentFrame, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
    }

    private fun updateAspectRatio() {
        val format = player?.currentTracks?.groups
            ?.filter { it.type == C.TRACK_TYPE_VIDEO }
            ?.firstNotNullOfOrNull { group -> (0 until group.length).firstOrNull(group::isTrackSelected)?.let(group::getTrackFormat) }
        contentFrame.aspectRatio =
            if (format != null && format.width > 0 && format.height > 0) format.width.toFloat() / format.height else 0f
    }

    private companion object {
        const val NONE = 0
        const val SURFACE_VIEW = 1
        const val TEXTURE_VIEW = 2
    }
}
