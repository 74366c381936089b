/*
 * Draws a pill-shaped toggle whose on/off state is fixed when it is built, so showing another
 * state needs a new view. When on, it fills with the accent color and puts a large dark knob at
 * the right end. When off, it fills with a surface color, adds an outline and puts a small knob at
 * the left end.
 */
package com.cyterix.easyplayer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

class SettingsSwitch(context: Context, private val checked: Boolean, private val accent: Int) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat(); val w = width.toFloat()
        paint.color = if (checked) accent else MaterialSurfaces.high
        canvas.drawRoundRect(0f, 0f, w, h, h / 2, h / 2, paint)
        if (!checked) {
            paint.color = MaterialSurfaces.outline
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2f
            // The stroke is inset by 1 px so the 2 px outline stays inside the view bounds.
            canvas.drawRoundRect(1f, 1f, w - 1f, h - 1f, h / 2, h / 2, paint)
            // The shared paint goes back to FILL so the knob below is drawn solid.
            paint.style = Paint.Style.FILL
        }
        paint.color = if (checked) Color.rgb(12, 23, 32) else MaterialSurfaces.outline
        canvas.drawCircle(if (checked) w - h / 2 else h / 2, h / 2, h * if (checked) .37f else .25f, paint)
    }
}
