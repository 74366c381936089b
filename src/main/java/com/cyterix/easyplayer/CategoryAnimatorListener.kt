/*
 * Finishes the category drawer animation. When it ends, the guide layout is set to the target
 * offset, the drawer panel's visibility is set, the grid is refreshed, and the shared animator
 * slot is cleared. All layout state arrives as Ref holders and views owned by the caller, and the
 * listener only passes them on to showGuideApplyCategoryGeometry and showGuideRefresh.
 */
package com.cyterix.easyplayer

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.text.SimpleDateFormat
import kotlin.jvm.internal.Ref

internal class CategoryAnimatorListener(
    private val target: Float,
    private val panel: FrameLayout,
    private val open: Boolean,
    private val categoryAnimator: Ref.ObjectRef<ValueAnimator?>,
    private val panelOffset: Ref.FloatRef,
    private val drawerTravel: Int,
    private val timelineWidth: Ref.IntRef,
    private val baseTimelineWidth: Int,
    private val windowDuration: Ref.LongRef,
    private val loading: TextView,
    private val channelName: TextView,
    private val programmeTitle: TextView,
    private val progress: ProgressBar,
    private val description: TextView,
    private val next: TextView,
    private val rule: View,
    private val rows: GuideGridView,
    private val moving: List<View>,
    private val ticks: List<TextView>,
    private val programmeX: Int,
    private val original: Map<View, Triple<Int, Int, Int>>,
    private val timelineX: Int,
    private val start: Long,
    private val rightEdge: Int,
    private val nowLine: View,
    private val nowDot: View,
    private val nowLabel: TextView,
    private val fmt: SimpleDateFormat,
    private val date: TextView,
    private val shown: Ref.ObjectRef<List<Channel>>,
    private val navigationIndex: Ref.IntRef,
    private val navigationColumn: Ref.IntRef,
    private val grid: GuideGridAdapter,
    private val local: Map<String, List<Programme>>
) : AnimatorListenerAdapter() {
        /**
         * Geometry runs first, so the Ref values passed to showGuideRefresh are the ones left by
         * the final layout. Clearing categoryAnimator comes last and leaves the slot empty once
         * the animation is done.
         */
        override fun onAnimationEnd(animation: Animator) {
            showGuideApplyCategoryGeometry(panelOffset, drawerTravel, timelineWidth, baseTimelineWidth, windowDuration, loading, channelName, programmeTitle, progress, description, next, rule, rows, moving, panel, ticks, programmeX, original, timelineX, start, rightEdge, nowLine, nowDot, nowLabel, fmt, date, target)
            // A closed drawer becomes INVISIBLE rather than GONE, so it keeps its layout space.
            panel.visibility = if (open) View.VISIBLE else View.INVISIBLE
            showGuideRefresh(shown, navigationIndex, navigationColumn, grid, local, start, windowDuration, timelineWidth)
            categoryAnimator.element = null
        }
    }
