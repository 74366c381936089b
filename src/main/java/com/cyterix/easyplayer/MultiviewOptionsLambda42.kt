/*
 * Bundles twenty captured values into a no-argument function object, so that a deferred action can
 * later call showMultiviewPlaybackOptionsLambda42 with exactly those values. The map and Ref
 * fields are held by reference. Changes the callee makes to them are seen by every other holder of
 * the same objects, and changes made elsewhere are seen when it runs.
 */
package com.cyterix.easyplayer

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class MultiviewOptionsLambda42(
    val `$label`: String,
    val `$slot`: Int,
    val `$channel`: Channel?,
    val `$layout`: FrameLayout,
    val `$selectedRef`: Ref.ObjectRef<String>,
    val `$titleView`: TextView,
    val `$subtitleView`: TextView,
    val `$sources`: MutableMap<Int, Channel?>,
    val `$activity`: NNActivity,
    val `$slots`: MutableMap<Int, EasyMpv?>,
    val `$count`: Int,
    val `$audioFollows`: Ref.BooleanRef,
    val `$visibility`: CategoryVisibility,
    val `$tiles`: MutableMap<Int, View>,
    val `$previews`: MutableMap<Int, EasyMpv?>,
    val `$boxes`: MutableMap<Int, LayoutBox>,
    val `$selectedIndex`: Ref.IntRef,
    val `$extras`: MutableMap<Int, List<Channel>>,
    val `$first`: Ref.ObjectRef<List<Category>>,
    val `$second`: Ref.ObjectRef<List<Channel>>,
) : Function0<Unit> {
    /**
     * Passes the fields on in constructor order, so the callee's parameter order must match that
     * order. The class keeps no state of its own between calls.
     */
    override operator fun invoke() {
        showMultiviewPlaybackOptionsLambda42(
        `$label`,
        `$slot`,
        `$channel`,
        `$layout`,
        `$selectedRef`,
        `$titleView`,
        `$subtitleView`,
        `$sources`,
        `$activity`,
        `$slots`,
        `$count`,
        `$audioFollows`,
        `$visibility`,
        `$tiles`,
        `$previews`,
        `$boxes`,
        `$selectedIndex`,
        `$extras`,
        `$first`,
        `$second`
        )
    }
}
