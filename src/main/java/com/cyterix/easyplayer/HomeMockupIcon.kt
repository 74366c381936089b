/*
 * Draws one of many line icons, picked by the kind string, on a fixed 64 by 64 design grid that is
 * scaled and centred to fit the view. onDraw scales the canvas, builds one Paint in the tint
 * colour, maps several glass_ kinds onto plain shapes, then draws the chosen shape. The small
 * helpers line, rect, polyline and triangle all draw with that same Paint, so a style change made
 * in a branch carries into the helpers called after it. Any kind that matches no branch is drawn
 * as a circled "i".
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
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * kind picks the drawing branch and tint colours every stroke and fill, except where the logo
 * branch sets a gradient shader and the picture branch fills its knobs with a fixed dark colour.
 */
class HomeMockupIcon(context: Context, var kind: String, var tint: Int = Color.WHITE) : View(context) {
    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        // Scale factor from grid units to pixels, taken from the smaller side so the whole grid
        // fits. A 200 by 100 view gives s = 100 / 64 = 1.5625.
        val s = minOf(width, height) / 64f
        // Centres the scaled square: for 200 by 100 the x offset is (200 - 100) / 2 = 50 and the y
        // offset is 0. The save here pairs with the restore after the when block.
        c.save(); c.translate((width - 64f * s) / 2f, (height - 64f * s) / 2f); c.scale(s, s)
        // A new Paint is built on every draw, so a FILL style, shader or text size set by one
        // branch never leaks into the next draw. Stroke width is in grid units and scales with the
        // view: 2.5 for kinds starting with glass_, 3.5 for the rest.
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = tint; style = Paint.Style.STROKE; strokeWidth = if (kind.startsWith("glass_")) 2.5f else 3.5f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
        // Some glass_ kinds reuse the shape of a plain icon (keeping the thinner glass stroke)
        val shape = when (kind) {
            "glass_lock" -> "lock"
            "glass_star" -> "star"
            "glass_user" -> "user"
            "glass_series" -> "series"
            "glass_multi" -> "multi"
            "glass_vod" -> "vod"
            "glass_settings" -> "settings"
            else -> kind
        }
        // The star branch tests kind rather than shape, so only "star_filled" is filled while
        // glass_star stays an outline. Its ten vertices start at the top (angle -π/2) and step
        // π/5, alternating radius 26 and 12. For example, i = 0 gives (32, 6). Settings walks 32
        // vertices in steps of π/16, using radius 26 where i % 4 is 1 or 2 and 21 otherwise, which
        // makes eight teeth. Branches that switch to FILL do so only after drawing their outline,
        // so the outline keeps the stroke style.
        when (shape) {
            "glass_play" -> { p.strokeWidth=2.5f; c.drawCircle(32f,32f,26f,p); polyline(c,p,26f,19f,26f,45f,45f,32f,26f,19f) }
            "glass_monitor" -> { p.strokeWidth=2.5f; rect(c,p,7f,10f,57f,45f,3f); line(c,p,32f,46f,32f,55f); line(c,p,21f,57f,43f,57f) }
            "glass_tv" -> { p.strokeWidth=2.5f; rect(c,p,7f,18f,57f,51f,4f); polyline(c,p,20f,5f,32f,17f,44f,5f); line(c,p,25f,52f,25f,57f); line(c,p,39f,52f,39f,57f); line(c,p,19f,58f,45f,58f) }
            "glass_guide" -> { p.strokeWidth=2.5f; rect(c,p,9f,17f,55f,53f,4f); polyline(c,p,23f,7f,32f,16f,41f,7f); line(c,p,10f,26f,54f,26f); listOf(34f,43f).forEach{ c.drawCircle(19f,it,1.2f,p); line(c,p,27f,it,46f,it) }; line(c,p,23f,58f,41f,58f) }
            "glass_stack" -> { p.strokeWidth=2.5f; polyline(c,p,7f,19f,32f,6f,57f,19f,32f,32f,7f,19f); polyline(c,p,7f,31f,32f,44f,57f,31f); polyline(c,p,7f,44f,32f,57f,57f,44f) }
            "glass_rss" -> { p.strokeWidth=4f; val a=Path(); a.moveTo(12f,8f); a.cubicTo(38f,8f,56f,27f,56f,53f); c.drawPath(a,p); val b=Path(); b.moveTo(12f,25f); b.cubicTo(28f,25f,39f,37f,39f,53f); c.drawPath(b,p); p.style=Paint.Style.FILL; c.drawCircle(12f,53f,3.5f,p) }
            "glass_remote" -> { p.strokeWidth=2.5f; rect(c,p,18f,5f,46f,59f,6f); c.drawCircle(32f,25f,7f,p); line(c,p,32f,16f,32f,34f); line(c,p,23f,25f,41f,25f); c.drawCircle(26f,44f,1.1f,p); c.drawCircle(38f,44f,1.1f,p) }
            "glass_soccer" -> { p.strokeWidth=2.4f; c.drawCircle(32f,32f,26f,p); polyline(c,p,32f,20f,43f,28f,39f,41f,25f,41f,21f,28f,32f,20f); polyline(c,p,32f,20f,32f,7f); polyline(c,p,43f,28f,56f,23f); polyline(c,p,39f,41f,46f,53f); polyline(c,p,25f,41f,18f,53f); polyline(c,p,21f,28f,8f,23f); polyline(c,p,8f,23f,15f,10f,32f,7f,49f,11f,56f,23f,56f,40f,46f,53f,32f,58f,18f,53f,8f,40f,8f,23f) }
            "glass_playlist" -> { p.strokeWidth=2.6f; listOf(14f,28f,42f).forEach{ c.drawCircle(9f,it,1.4f,p); line(c,p,20f,it,54f,it) }; polyline(c,p,38f,44f,38f,59f,52f,51.5f,38f,44f) }
            "star","star_filled" -> { if(kind=="star_filled") p.style=Paint.Style.FILL; val a=Path(); for(i in 0 until 10){ val ang=(-.5+i/5.0)*PI; val r=if(i%2==0)26f else 12f; val x=32f+cos(ang).toFloat()*r; val y=32f+sin(ang).toFloat()*r; if(i==0)a.moveTo(x,y) else a.lineTo(x,y)}; a.close(); c.drawPath(a,p) }
            "list" -> { listOf(18f,32f,46f).forEach{ c.drawCircle(10f,it,1.2f,p); line(c,p,20f,it,55f,it)} }
            "play" -> triangle(c,p)
            "live" -> { rect(c,p,6f,21f,58f,56f,8f); polyline(c,p,19f,7f,32f,20f,45f,7f); triangle(c,p) }
            "series" -> { rect(c,p,8f,8f,56f,56f); line(c,p,19f,8f,19f,56f); line(c,p,47f,8f,47f,56f); listOf(21f,36f,47f).forEach{ line(c,p,8f,it,19f,it); line(c,p,47f,it,56f,it)}; triangle(c,p) }
            "vod" -> { rect(c,p,7f,24f,57f,57f); polyline(c,p,7f,24f,7f,16f,52f,5f,56f,15f,7f,27f); line(c,p,21f,13f,25f,21f); line(c,p,36f,9f,40f,17f); triangle(c,p) }
            "audio" -> { polyline(c,p,26f,45f,26f,13f,50f,9f,50f,40f); c.drawOval(12f,41f,26f,53f,p); c.drawOval(36f,36f,50f,48f,p) }
            "picture" -> { listOf(16f,32f,48f).forEach{ line(c,p,8f,it,56f,it); val x=if(it==32f)42f else 22f; val q=Paint(p).apply{ style=Paint.Style.FILL; color=Color.rgb(7,20,33)}; c.drawCircle(x,it,5f,q); c.drawCircle(x,it,5f,p)} }
            "aspect" -> { rect(c,p,6f,13f,58f,51f); polyline(c,p,14f,27f,14f,21f,23f,21f); polyline(c,p,50f,37f,50f,43f,41f,43f) }
            "cc" -> { rect(c,p,5f,14f,59f,50f); p.textSize=24f; p.typeface=Typeface.DEFAULT_BOLD; p.style=Paint.Style.FILL; c.drawText("CC",13f,41f,p) }
            "record" -> { c.drawCircle(32f,32f,24f,p); p.style=Paint.Style.FILL; c.drawCircle(32f,32f,11f,p) }
            "eye" -> { val a=Path(); a.moveTo(5f,32f); a.cubicTo(19f,9f,45f,9f,59f,32f); a.cubicTo(45f,55f,19f,55f,5f,32f); c.drawPath(a,p); c.drawCircle(32f,32f,8f,p) }
            "history" -> { c.drawArc(9f,8f,57f,56f,210f,300f,false,p); polyline(c,p,7f,11f,7f,29f,23f,29f); polyline(c,p,32f,18f,32f,34f,44f,41f) }
            "refresh" -> { c.drawArc(10f,10f,54f,54f,35f,285f,false,p); polyline(c,p,55f,10f,55f,27f,39f,27f) }
            "server" -> { c.drawOval(11f,9f,53f,25f,p); c.drawArc(11f,23f,53f,39f,0f,180f,false,p); c.drawArc(11f,37f,53f,53f,0f,180f,false,p); line(c,p,11f,17f,11f,45f); line(c,p,53f,17f,53f,45f) }
            "sports" -> { polyline(c,p,19f,11f,45f,11f,43f,27f,37f,36f,27f,36f,21f,27f,19f,11f); polyline(c,p,19f,14f,9f,14f,11f,23f,19f,27f); polyline(c,p,45f,14f,55f,14f,53f,23f,45f,27f); line(c,p,32f,36f,32f,48f); polyline(c,p,21f,54f,21f,48f,43f,48f,43f,54f,21f,54f) }
            "rewind" -> { polyline(c,p,31f,14f,9f,32f,31f,50f,31f,14f); polyline(c,p,55f,14f,33f,32f,55f,50f,55f,14f) }
            "pause" -> { line(c,p,25f,15f,25f,49f); line(c,p,40f,15f,40f,49f) }
            "stream_error" -> { c.drawCircle(32f,32f,25f,p); line(c,p,32f,17f,32f,34f); p.style=Paint.Style.FILL; c.drawCircle(32f,44f,2.5f,p) }
            "logo" -> { p.shader=LinearGradient(8f,5f,58f,58f,BrandColors.playStart,BrandColors.playEnd,Shader.TileMode.CLAMP); p.strokeWidth=7f; val a=Path(); a.moveTo(17f,10f); a.lineTo(53f,32f); a.lineTo(17f,54f); a.close(); c.drawPath(a,p) }
            "lock" -> { rect(c,p,14f,28f,50f,56f); c.drawArc(21f,6f,43f,42f,180f,180f,false,p); line(c,p,21f,21f,21f,28f); line(c,p,43f,21f,43f,28f); line(c,p,32f,39f,32f,46f) }
            "guide" -> { rect(c,p,9f,14f,55f,56f); line(c,p,21f,6f,21f,22f); line(c,p,43f,6f,43f,22f); line(c,p,9f,28f,55f,28f); listOf(21f,32f,43f).forEach{x-> listOf(38f,48f).forEach{ y-> c.drawCircle(x,y,1.5f,p)} } }
            "back" -> { polyline(c,p,35f,12f,15f,32f,35f,52f); line(c,p,15f,32f,56f,32f) }
            "down" -> { polyline(c,p,14f,23f,32f,41f,50f,23f) }
            "multi" -> { listOf(10f,37f).forEach{x->listOf(10f,37f).forEach{y-> rect(c,p,x,y,x+18f,y+18f,3f)}} }
            "bell" -> { val a=Path(); a.moveTo(11f,46f); a.lineTo(17f,37f); a.lineTo(17f,25f); a.cubicTo(17f,4f,47f,4f,47f,25f); a.lineTo(47f,37f); a.lineTo(53f,46f); a.close(); c.drawPath(a,p); c.drawArc(26f,45f,38f,58f,0f,180f,false,p) }
            "user" -> { c.drawCircle(32f,18f,11f,p); val a=Path(); a.moveTo(10f,56f); a.lineTo(10f,49f); a.cubicTo(10f,28f,54f,28f,54f,49f); a.lineTo(54f,56f); a.close(); c.drawPath(a,p) }
            "settings" -> { val a=Path(); for(i in 0 until 32){ val ang=(-.5+i/16.0)*PI; val r=if(i%4==1||i%4==2)26f else 21f; val x=32f+cos(ang).toFloat()*r; val y=32f+sin(ang).toFloat()*r; if(i==0)a.moveTo(x,y) else a.lineTo(x,y)}; a.close(); c.drawPath(a,p); c.drawCircle(32f,32f,8f,p) }
            "search" -> { c.drawCircle(27f,27f,17f,p); line(c,p,40f,40f,57f,57f) }
            else -> { c.drawCircle(32f,32f,23f,p); p.textSize=28f; p.style=Paint.Style.FILL; c.drawText("i",29f,42f,p) }
        }
        // Undoes the translate and scale so later drawing on this canvas uses the original
        // coordinates.
        c.restore()
    }
    /**
     * Draws a straight segment from (x1, y1) to (x2, y2) in grid units.
     */
    private fun line(c: Canvas,p: Paint,x1:Float,y1:Float,x2:Float,y2:Float)=c.drawLine(x1,y1,x2,y2,p)
    /**
     * Draws a rounded rectangle from corner (left, top) to corner (right, bottom), with the same
     * radius r on both axes, 5 grid units by default.
     */
    private fun rect(c: Canvas,p: Paint,left:Float,top:Float,right:Float,bottom:Float,r:Float=5f)=c.drawRoundRect(left,top,right,bottom,r,r,p)
    /**
     * Reads xy as x, y pairs: the first pair starts the path and each later pair adds a segment to
     * it. It needs an even count of at least two values. The path is never closed, so a shape
     * looks closed only when its last pair repeats its first, as the glass_play triangle does by
     * ending at (26, 19).
     */
    private fun polyline(c: Canvas,p: Paint,vararg xy: Float){ val a=Path(); a.moveTo(xy[0],xy[1]); var i=2; while(i<xy.size){a.lineTo(xy[i],xy[i+1]); i+=2}; c.drawPath(a,p) }
    /**
     * Fills the fixed play triangle (27,25), (42,34), (27,44), then sets the style back to STROKE
     * so anything drawn after it in the same branch stays an outline.
     */
    private fun triangle(c: Canvas,p: Paint){ p.style=Paint.Style.FILL; val r=Path(); r.moveTo(27f,25f); r.lineTo(42f,34f); r.lineTo(27f,44f); r.close(); c.drawPath(r,p); p.style=Paint.Style.STROKE }
}
