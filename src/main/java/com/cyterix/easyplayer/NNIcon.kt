/*
 * Draws one of a fixed set of line icons, chosen by the kind string and painted in the tint color.
 * onDraw maps a 64-unit square grid onto the centre of the view and builds one round-capped stroke
 * Paint. A when branch then draws the chosen shape with that Paint, either directly or through the
 * small helpers. Some branches switch the shared Paint to fill or change its width or text
 * settings, so every later draw in the same branch inherits those changes. Any kind not listed
 * falls through to a circled "i". Nothing here calls invalidate when kind or tint change.
 */
package com.cyterix.easyplayer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.graphics.Typeface
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

class NNIcon(context: Context, var kind: String, var tint: Int = Color.WHITE) : View(context) {
    // Icons are drawn on a 64x64 grid, scaled and centered into the view.
    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        // The scale comes from the shorter side, so the grid stays square. For example, a 128x96
        // view gives s = 1.5, so the grid covers 96x96 and is shifted right by (128 - 96) / 2 = 16
        // and down by 0.
        val s = minOf(width, height) / 64f
        // This save is paired with the restore at the end, so the translate and scale never leak
        // into anything drawn on the canvas after this view.
        c.save()
        c.translate((width - 64f * s) / 2f, (height - 64f * s) / 2f)
        c.scale(s, s)
        // A new Paint is built on every draw, so style, shader or text changes made by one branch
        // never carry over to the next frame.
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = tint
            style = Paint.Style.STROKE
            strokeWidth = 3.5f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        when (kind) {
            "logo" -> {
                // The gradient shader replaces the plain tint color, so the logo ignores tint. It
                // runs diagonally across the grid.
                p.shader = LinearGradient(8f, 5f, 58f, 58f, BrandColors.playStart, BrandColors.playEnd, Shader.TileMode.CLAMP)
                p.strokeWidth = 7f
                c.drawPath(Path().apply { moveTo(17f, 10f); lineTo(53f, 32f); lineTo(17f, 54f); close() }, p)
            }
            "play" -> drawTriangle(p, c)
            "pause" -> {
                drawLine(c, p, 25f, 15f, 25f, 49f); drawLine(c, p, 40f, 15f, 40f, 49f)
            }
            "list" -> listOf(18f, 32f, 46f).forEach { y ->
                c.drawCircle(10f, y, 1.2f, p)
                drawLine(c, p, 20f, y, 55f, y)
            }
            "guide" -> {
                drawRoundedRect(c, p, 9f, 14f, 55f, 56f)
                drawLine(c, p, 21f, 6f, 21f, 22f); drawLine(c, p, 43f, 6f, 43f, 22f)
                drawLine(c, p, 9f, 28f, 55f, 28f)
                listOf(21f, 32f, 43f).forEach { x ->
                    listOf(38f, 48f).forEach { y -> c.drawCircle(x, y, 1.5f, p) }
                }
            }
            "multi" -> listOf(10f, 37f).forEach { x ->
                listOf(10f, 37f).forEach { y -> drawRoundedRect(c, p, x, y, x + 18f, y + 18f, 3f) }
            }
            "audio" -> {
                drawPolyline(c, p, 26f, 45f, 26f, 13f, 50f, 9f, 50f, 40f)
                c.drawOval(12f, 41f, 26f, 53f, p)
                c.drawOval(36f, 36f, 50f, 48f, p)
            }
            "cc" -> {
                drawRoundedRect(c, p, 5f, 14f, 59f, 50f)
                // The frame is stroked before the text settings change. The label is then drawn
                // filled, at 24 grid units.
                p.textSize = 24f
                p.typeface = Typeface.DEFAULT_BOLD
                p.style = Paint.Style.FILL
                c.drawText("CC", 13f, 41f, p)
            }
            "live" -> {
                drawRoundedRect(c, p, 6f, 21f, 58f, 56f, 8f)
                drawPolyline(c, p, 19f, 7f, 32f, 20f, 45f, 7f)
                // drawTriangle fills the triangle and then leaves the Paint in stroke style.
                drawTriangle(p, c)
            }
            "record" -> {
                c.drawCircle(32f, 32f, 24f, p)
                // The outer ring is drawn before the switch to fill, so only the inner dot is
                // solid.
                p.style = Paint.Style.FILL
                c.drawCircle(32f, 32f, 11f, p)
            }
            "history" -> {
                // Arc angles run clockwise from three o'clock. A sweep of 300 from 210 stops at
                // 150, which leaves a 60-degree gap on the left where the corner arrow at x = 7
                // sits.
                c.drawArc(9f, 8f, 57f, 56f, 210f, 300f, false, p)
                drawPolyline(c, p, 7f, 11f, 7f, 29f, 23f, 29f); drawPolyline(c, p, 32f, 18f, 32f, 34f, 44f, 41f)
            }
            "refresh" -> {
                // The arc runs from 35 to 320 degrees, which leaves a gap at the upper right that
                // the arrow at x = 55 points into.
                c.drawArc(10f, 10f, 54f, 54f, 35f, 285f, false, p)
                drawPolyline(c, p, 55f, 10f, 55f, 27f, 39f, 27f)
            }
            "settings" -> {
                // Gear outline: 32 points alternating between inner and outer radius.
                val path = Path()
                for (i in 0 until 32) {
                    // The step is 11.25 degrees, starting at the top. At i = 0, a = -pi/2 and r =
                    // 21, which gives (32, 11). Points with i % 4 equal to 1 or 2 use the outer
                    // radius, so every four points form one tooth two points wide, eight teeth in
                    // all.
                    val a = Math.PI * (i / 16.0 - 0.5); val r = if (i % 4 == 1 || i % 4 == 2) 26f else 21f
                    val x = 32f + cos(a).toFloat() * r; val y = 32f + sin(a).toFloat() * r
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                path.close(); c.drawPath(path, p); c.drawCircle(32f, 32f, 8f, p)
            }
            "search" -> {
                c.drawCircle(27f, 27f, 17f, p); drawLine(c, p, 40f, 40f, 57f, 57f)
            }
            "stream_error" -> {
                c.drawCircle(32f, 32f, 25f, p); drawLine(c, p, 32f, 17f, 32f, 34f)
                p.style = Paint.Style.FILL; c.drawCircle(32f, 44f, 2.5f, p)
            }
            "eye" -> {
                val path = Path().apply { moveTo(5f, 32f); cubicTo(19f, 9f, 45f, 9f, 59f, 32f); cubicTo(45f, 55f, 19f, 55f, 5f, 32f) }
                c.drawPath(path, p); c.drawCircle(32f, 32f, 8f, p)
            }
            "bell" -> {
                val path = Path().apply { moveTo(11f, 46f); lineTo(17f, 37f); lineTo(17f, 25f); cubicTo(17f, 4f, 47f, 4f, 47f, 25f); lineTo(47f, 37f); lineTo(53f, 46f); close() }
                // A start of 0 with a sweep of 180 draws the lower half of the small oval, which
                // forms the clapper under the bell.
                c.drawPath(path, p); c.drawArc(26f, 45f, 38f, 58f, 0f, 180f, false, p)
            }
            "picture" -> listOf(16f, 32f, 48f).forEach { y ->
                drawLine(c, p, 8f, y, 56f, y)
                // The middle slider line puts its knob at x = 42, and the top and bottom lines put
                // theirs at x = 22.
                val x = if (y == 32f) 42f else 22f
                // The copied Paint keeps the stroke width but fills with a fixed color. Drawing it
                // before the stroked outline hides the line behind each knob.
                val fill = Paint(p).apply { style = Paint.Style.FILL; color = 0xFF071421.toInt() }
                c.drawCircle(x, y, 5f, fill); c.drawCircle(x, y, 5f, p)
            }
            "user" -> {
                c.drawCircle(32f, 18f, 11f, p); c.drawPath(Path().apply { moveTo(10f, 56f); lineTo(10f, 49f); cubicTo(10f, 28f, 54f, 28f, 54f, 49f); lineTo(54f, 56f); close() }, p)
            }
            "back" -> {
                drawPolyline(c, p, 35f, 12f, 15f, 32f, 35f, 52f); drawLine(c, p, 15f, 32f, 56f, 32f)
            }
            "rewind" -> {
                drawPolyline(c, p, 31f, 14f, 9f, 32f, 31f, 50f, 31f, 14f); drawPolyline(c, p, 55f, 14f, 33f, 32f, 55f, 50f, 55f, 14f)
            }
            "vod" -> {
                drawRoundedRect(c, p, 7f, 24f, 57f, 57f); drawPolyline(c, p, 7f, 24f, 7f, 16f, 52f, 5f, 56f, 15f, 7f, 27f)
                drawLine(c, p, 21f, 13f, 25f, 21f); drawLine(c, p, 36f, 9f, 40f, 17f); drawTriangle(p, c)
            }
            "series" -> {
                drawRoundedRect(c, p, 8f, 8f, 56f, 56f); drawLine(c, p, 19f, 8f, 19f, 56f); drawLine(c, p, 47f, 8f, 47f, 56f)
                listOf(21f, 36f, 47f).forEach { y -> drawLine(c, p, 8f, y, 19f, y); drawLine(c, p, 47f, y, 56f, y) }; drawTriangle(p, c)
            }
            "sports" -> {
                drawPolyline(c, p, 19f, 11f, 45f, 11f, 43f, 27f, 37f, 36f, 27f, 36f, 21f, 27f, 19f, 11f)
                drawPolyline(c, p, 19f, 14f, 9f, 14f, 11f, 23f, 19f, 27f); drawPolyline(c, p, 45f, 14f, 55f, 14f, 53f, 23f, 45f, 27f)
                drawLine(c, p, 32f, 36f, 32f, 48f); drawPolyline(c, p, 21f, 54f, 21f, 48f, 43f, 48f, 43f, 54f, 21f, 54f)
            }
            "server" -> {
                // The top oval is complete. The two lower arcs sweep 0 to 180 degrees, which is
                // only their bottom halves, so they read as the lower rims of stacked disks.
                c.drawOval(11f, 9f, 53f, 25f, p); c.drawArc(11f, 23f, 53f, 39f, 0f, 180f, false, p); c.drawArc(11f, 37f, 53f, 53f, 0f, 180f, false, p)
                drawLine(c, p, 11f, 17f, 11f, 45f); drawLine(c, p, 53f, 17f, 53f, 45f)
            }
            "down" -> drawPolyline(c, p, 14f, 23f, 32f, 41f, 50f, 23f)
            "lock" -> {
                drawRoundedRect(c, p, 14f, 28f, 50f, 56f); c.drawArc(21f, 6f, 43f, 42f, 180f, 180f, false, p)
                drawLine(c, p, 21f, 21f, 21f, 28f); drawLine(c, p, 43f, 21f, 43f, 28f); drawLine(c, p, 32f, 39f, 32f, 46f)
            }
            "star", "star_filled" -> {
                // star_filled shares the geometry below and only switches to fill first.
                if (kind == "star_filled") p.style = Paint.Style.FILL
                // Five-pointed star: 10 points alternating between outer and inner radius.
                val path = Path()
                for (i in 0 until 10) {
                    // The step is 36 degrees, starting at the top. At i = 0 the point is (32, 6)
                    // on the outer radius of 26, and odd i use the inner radius of 12.
                    val a = Math.PI * (i / 5.0 - 0.5); val r = if (i % 2 == 0) 26f else 12f
                    val x = 32f + cos(a).toFloat() * r; val y = 32f + sin(a).toFloat() * r
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                path.close(); c.drawPath(path, p)
            }
            "aspect" -> {
                drawRoundedRect(c, p, 6f, 13f, 58f, 51f); drawPolyline(c, p, 14f, 27f, 14f, 21f, 23f, 21f); drawPolyline(c, p, 50f, 37f, 50f, 43f, 41f, 43f)
            }
            else -> {
                // The fallback for unknown kinds: a stroked circle and a filled "i" at 28 grid
                // units.
                c.drawCircle(32f, 32f, 23f, p); p.textSize = 28f; p.style = Paint.Style.FILL; c.drawText("i", 29f, 42f, p)
            }
        }
        c.restore()
    }

    private fun drawLine(c: Canvas, p: Paint, x1: Float, y1: Float, x2: Float, y2: Float) {
        c.drawLine(x1, y1, x2, y2, p)
    }

    /**
     * The corner radius defaults to 5 grid units when the caller does not pass r.
     */
    private fun drawRoundedRect(c: Canvas, p: Paint, left: Float, top: Float, right: Float, bottom: Float, r: Float = 5f) {
        c.drawRoundRect(left, top, right, bottom, r, r, p)
    }

    // Draws an open polyline through the given x,y coordinate pairs.
    private fun drawPolyline(c: Canvas, p: Paint, vararg xy: Float) {
        // xy is read as x,y pairs, so it needs an even count of at least two values. The first
        // pair starts the path and each later pair adds a segment. Nothing closes the path unless
        // the last pair repeats the first, as the rewind branch does.
        val path = Path(); path.moveTo(xy[0], xy[1]); var i = 2
        while (i < xy.size) {
            path.lineTo(xy[i], xy[i + 1]); i += 2
        }; c.drawPath(path, p)
    }

    /**
     * Always draws the same play triangle, spanning x 27 to 42 and y 25 to 44, centred in the
     * grid. It always sets the Paint back to stroke afterwards, even if the caller had set fill
     * before calling. Unlike the other helpers, it takes the Paint before the Canvas.
     */
    private fun drawTriangle(p: Paint, c: Canvas) {
        p.style = Paint.Style.FILL
        val path = Path(); path.moveTo(27f, 25f); path.lineTo(42f, 34f); path.lineTo(27f, 44f); path.close()
        c.drawPath(path, p); p.style = Paint.Style.STROKE
    }
}
