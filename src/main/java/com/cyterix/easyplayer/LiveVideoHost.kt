/*
 * Keeps one PlayerView in a frame that either covers an anchor view or fills its parent. dock only
 * records the target and styles the frame. The placement happens in onPreDraw, which is registered
 * while attached: it measures the anchor against the parent on every frame and lays the frame out
 * again only when the bounds change. A switch between anchored and full-parent mode sets a flag,
 * and the next change of bounds uses it to slide and scale the frame from its old rectangle.
 */
package com.cyterix.easyplayer

import android.graphics.Color
import android.graphics.Rect
import android.view.TextureView
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

/** Hosts the live video and moves it between an anchor view and the whole parent. */
class LiveVideoHost(private val activity: NNActivity) : FrameLayout(activity),
    ViewTreeObserver.OnPreDrawListener {
    private var anchor: View? = null
    private var modeTransition = false
    /**
     * Last applied bounds. It is null until the first placement, so that placement never animates.
     */
    private var destination: Rect? = null
    var video: PlayerView
        private set
    /**
     * Stays false until the first dock, so the first call never counts as a mode switch.
     */
    private var docked = false
    private var observer: ViewTreeObserver? = null
    private val location = IntArray(2)
    private val origin = IntArray(2)

    init {
        video = livePreviewView(activity, this, preferTextureLiveOutput(activity))
        setBackgroundColor(Color.BLACK)
        isFocusable = false
        isClickable = false
        clipToOutline = false
        addView(video, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** Swaps the current PlayerView for the given one. */
    fun replaceVideo(replacement: PlayerView) {
        removeView(video)
        video = replacement
        addView(video, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun dock(target: View?) {
        // Flags a switch between anchored and full-parent mode: anchored followed by dock(null)
        // gives true != false. The OR keeps an unconsumed flag set until onPreDraw clears it.
        modeTransition = modeTransition ||
            (docked && (anchor == null) != (target == null))
        docked = true
        anchor = target
        video.resizeMode =
            if (target != null) AspectRatioFrameLayout.RESIZE_MODE_FIT
            else pictureResizeMode(activity)
        foreground = if (target != null) VideoCornerMask() else null
        target?.background = panel(0, Color.rgb(47, 69, 85), 13f)
        visibility = VISIBLE
        video.visibility = VISIBLE
        requestLayout()
        activity.ui.invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The observer is kept so that detaching removes the listener from the same one. A dead
        // observer is skipped, since its methods throw.
        observer = viewTreeObserver.also { it.addOnPreDrawListener(this) }
    }

    override fun onDetachedFromWindow() {
        animate().cancel()
        observer?.takeIf(ViewTreeObserver::isAlive)?.removeOnPreDrawListener(this)
        observer = null
        super.onDetachedFromWindow()
    }

    override fun onPreDraw(): Boolean {
        val parentView = parent as? View ?: return true
        val anchorView = anchor
        // Keep the current visual state until the parent and anchor have valid geometry.
        if (parentView.width <= 0 || parentView.height <= 0 ||
            (anchorView != null && (!anchorView.isAttachedToWindow || anchorView.width <= 0 || anchorView.height <= 0))) return true
        val bounds = if (anchorView == null) Rect(0, 0, parentView.width, parentView.height) else {
            anchorView.getLocationOnScreen(location)
            parentView.getLocationOnScreen(origin)
            // Anchor position relative to the parent, with its size scaled by the stage.
            val left = location[0] - origin[0]
            val top = location[1] - origin[1]
            // Example: a 400 px wide anchor with stage scaleX 0.75 spans 300 px.
            val effectiveScaleX = activity.stage.scaleX
            val effectiveScaleY = activity.stage.scaleY
            Rect(
                left, top,
                left + (anchorView.width * effectiveScaleX).toInt(),
                top + (anchorView.height * effectiveScaleY).toInt()
            )
        }
        // Unchanged bounds also drop a pending mode switch, so it cannot animate a later,
        // unrelated move.
        if (bounds == destination) {
            modeTransition = false
            return true
        }
        val animateMode = modeTransition && destination != null && width > 1 && height > 1 &&
            video.videoSurfaceView is TextureView
        modeTransition = false
        // Captures the visible frame, including any running animation's offset and scale, before
        // the relayout resets them.
        val fromX = left + translationX
        val fromY = top + translationY
        val fromScaleX = width * scaleX
        val fromScaleY = height * scaleY
        animate().cancel()
        destination = Rect(bounds)
        (layoutParams as LayoutParams).apply {
            width = bounds.width()
            height = bounds.height()
            leftMargin = bounds.left
            topMargin = bounds.top
            layoutParams = this
        }
        // Measured and laid out at once so this frame draws at the new size. The updated
        // layoutParams keep it there on later passes.
        measure(
            MeasureSpec.makeMeasureSpec(bounds.width(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(bounds.height(), MeasureSpec.EXACTLY)
        )
        layout(bounds.left, bounds.top, bounds.right, bounds.bottom)
        // A top-left pivot lets the translation and scale below map the old rectangle exactly.
        // Example: going from (0,0) 1920x1080 to (100,50) 640x360 starts at translation -100,-50
        // and scale 3, then eases to identity over 200 ms.
        pivotX = 0f
        pivotY = 0f
        translationX = 0f
        translationY = 0f
        scaleX = 1f
        scaleY = 1f
        if (animateMode) {
            translationX = fromX - bounds.left
            translationY = fromY - bounds.top
            scaleX = fromScaleX / bounds.width()
            scaleY = fromScaleY / bounds.height()
            animate().translationX(0f).translationY(0f).scaleX(1f).scaleY(1f)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .setDuration(200L)
                .start()
        }
        return true
    }
}

/*
 * Finds the LiveVideoHost holding the primary video, else the video layer's first child, else adds
 * a new 1x1 one. It then docks that host on the anchor and returns its PlayerView.
 */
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
