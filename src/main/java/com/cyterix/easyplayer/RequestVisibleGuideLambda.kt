/*
 * Adapts a string callback into a call to requestVisibleGuide, forwarding the guide state captured
 * when this object was built. The Ref holders are shared rather than copied, so any changes
 * requestVisibleGuide makes to flags, indexes, window size or the shown and inspected channels are
 * seen by every other holder of the same Ref, while plain values such as start and local stay
 * fixed.
 */
package com.cyterix.easyplayer

import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** Passes the received string, together with the captured guide state, on to requestVisibleGuide. */
internal class RequestVisibleGuideLambda(private val guideRequestRunning: Ref.BooleanRef, private val checkedXml: MutableSet<String>, private val channels: List<Channel>, private val categories: Ref.ObjectRef<List<Category>?>, private val rows: GuideGridView, private val activity: NNActivity, private val start: Long, private val local: Map<String, List<Programme>>, private val navigationIndex: Ref.IntRef, private val shown: Ref.ObjectRef<List<Channel>?>, private val navigationColumn: Ref.IntRef, private val windowDuration: Ref.LongRef, private val timelineWidth: Ref.IntRef, private val inspected: Ref.ObjectRef<Channel?>, private val preview: FrameLayout, private val channelName: TextView, private val programmeTitle: TextView, private val timing: TextView, private val duration: TextView, private val progress: ProgressBar, private val description: TextView, private val next: TextView, private val logo: ImageView, private val star: NNIcon) : (String) -> Unit {
    /**
     * Each call hands over the Ref objects themselves, so requestVisibleGuide works with their
     * current contents at call time, not values captured at construction.
     */
    override fun invoke(value: String) {
        requestVisibleGuide(guideRequestRunning, checkedXml, channels, categories, rows, activity, start, local, navigationIndex, shown, navigationColumn, windowDuration, timelineWidth, inspected, preview, channelName, programmeTitle, timing, duration, progress, description, next, logo, star, value)
    }
}
