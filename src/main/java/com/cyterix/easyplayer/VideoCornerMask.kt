/*
 * The mask path is rebuilt only when bounds change, and draw just fills it. Alpha and color filter
 * go straight to the shared paint.
 */
package com.cyterix.easyplayer

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable

// Paints the surface color outside a rounded rectangle so the video appears with rounded corners.
internal class VideoCornerMask : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = MaterialSurfaces.surface }
    private val path = Path()

    override fun onBoundsChange(bounds: Rect) {
        path.reset()
        // Even-odd filling leaves the overlap of both shapes unpainted, so only the four corners
        // get the surface color.
        path.fillType = Path.FillType.EVEN_ODD
        path.addRect(RectF(bounds), Path.Direction.CW)
        // The 13 radius is in raw pixels and does not scale with density.
        path.addRoundRect(RectF(bounds), 13f, 13f, Path.Direction.CW)
    }

    override fun draw(canvas: Canvas) = canvas.drawPath(path, paint)
    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(filter: ColorFilter?) { paint.colorFilter = filter }
    /**
     * Translucent because the center stays transparent.
     */
    @Suppress("DEPRECATION")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
