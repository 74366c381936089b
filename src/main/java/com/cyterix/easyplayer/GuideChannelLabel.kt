/*
 * Draws a single-line channel name that slides horizontally when its text is wider than the space
 * between the paddings.
 */
package com.cyterix.easyplayer

import android.content.Context
import android.graphics.Canvas
import android.os.SystemClock
import android.text.TextUtils
import android.widget.TextView

/** Scrolls its text only while visible with window focus, and only when the text overflows. */
class GuideChannelLabel(context: Context, active: Boolean) : TextView(context) {
    private var startedAt = 0L
    var scrolling = active
        set(value) {
            if (field == value) return
            // Turning scrolling on removes the ellipsis so the full line is laid out and can be
            // measured. Any change restarts the timing.
            field = value; startedAt = 0L; ellipsize = if (value) null else TextUtils.TruncateAt.END; invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        val line = layout
        val clip = width - totalPaddingLeft - totalPaddingRight
        val overflow = (line?.getLineWidth(0) ?: 0f) - clip
        if (!scrolling || line == null || clip <= 0 || overflow <= 0f || !isShown || !hasWindowFocus()) {
            startedAt = 0L
            super.onDraw(canvas); return
        }
        val now = SystemClock.uptimeMillis(); if (startedAt == 0L) startedAt = now
        val pause = 1_200L; val pixelsPerMs = 0.045f
        // A cycle is the scroll time plus 2.6 s. With 90 px of overflow, scrolling takes 2000 ms
        // and the cycle is 4600 ms. The text holds at the start for 1200 ms, scrolls for 2000 ms,
        // then holds at the end for 1400 ms.
        val cycle = (overflow / pixelsPerMs).toLong() + 2_600L
        val phase = (((now - startedAt) % cycle - pause) * pixelsPerMs).coerceIn(0f, overflow)
        val save = canvas.save()
        canvas.clipRect(totalPaddingLeft, 0, width - totalPaddingRight, height)
        canvas.translate(totalPaddingLeft - phase, (height - line.height) / 2f); line.paint.color = currentTextColor; line.draw(canvas)
        // This asks for another frame, which keeps the animation going. It stops as soon as any
        // early-exit condition takes the plain draw path.
        canvas.restoreToCount(save); postInvalidateOnAnimation()
    }
}
