/*
 * Stand-in for androidx.media3.ui.AspectRatioFrameLayout: a FrameLayout that sizes itself to the
 * video's aspect ratio according to the resize mode: FIT letterboxes inside the space, ZOOM grows
 * to cover it (the parent crops), FILL takes the space as it is (stretching the picture).
 */
package androidx.media3.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import kotlin.math.abs

class AspectRatioFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    var resizeMode: Int = RESIZE_MODE_FIT
        set(value) {
            if (field != value) { field = value; requestLayout() }
        }

    /** Width / height of the picture; 0 when unknown (then the layout fills its space). */
    internal var aspectRatio = 0f
        set(value) {
            if (field != value) { field = value; requestLayout() }
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        var width = measuredWidth
        var height = measuredHeight
        if (aspectRatio <= 0f || width == 0 || height == 0 || resizeMode == RESIZE_MODE_FILL) return
        // > 0: the picture is wider than the space; < 0: taller.
        val difference = aspectRatio / (width.toFloat() / height) - 1f
        if (abs(difference) <= 0.01f) return
        val wider = difference > 0
        if (wider == (resizeMode == RESIZE_MODE_ZOOM)) width = (height * aspectRatio).toInt()
        else height = (width / aspectRatio).toInt()
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
    }

    companion object {
        const val RESIZE_MODE_FIT = 0
        const val RESIZE_MODE_FILL = 3
        const val RESIZE_MODE_ZOOM = 4
    }
}
