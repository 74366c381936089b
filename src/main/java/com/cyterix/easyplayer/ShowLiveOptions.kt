/*
 * Bundles the live screen's views and shared Ref cells so the options step can be handed around as
 * a plain (Int) -> Unit. The Ref.ObjectRef and Ref.IntRef fields are mutable cells shared with
 * other holders, so showLiveOptions reads whatever they contain at the moment of the call, not at
 * construction. invoke passes every captured value through unchanged, adding only the row index to
 * focus.
 */
package com.cyterix.easyplayer

import android.widget.ListView
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** Reference to the live screen's options step; the argument is the row index to focus. */
internal class ShowLiveOptions(
    private val visible: Ref.ObjectRef<List<Channel>>, private val activity: NNActivity,
    private val refreshCategories: Ref.ObjectRef<() -> Unit>, private val channels: ListView,
    private val inspected: Ref.ObjectRef<Channel?>, private val name: TextView,
    private val detailsMessage: Ref.ObjectRef<String>, private val details: LiveProgrammeDetails,
    private val cats: ListView, private val all: Ref.ObjectRef<List<Channel>>,
    private val channelsByCategory: Ref.ObjectRef<Map<String, List<Channel>>>,
    private val picked: Ref.IntRef, private val channelHeading: TextView, private val choices: Ref.ObjectRef<List<Category>>,
    private val channelCount: TextView, private val channelsWidth: Int, private val token: Int,
    private val displayedGuide: Ref.ObjectRef<List<Programme>>, private val guideRequest: Ref.ObjectRef<Runnable>,
    private val favoriteButton: NNIcon,
) : (Int) -> Unit {
    /**
     * The focus index is the only per-call input; everything else is fixed when the instance is
     * created.
     */
    override fun invoke(focusIndex: Int) {
        showLiveOptions(
            visible, activity, refreshCategories, channels, inspected, name,
            detailsMessage, details, cats, all, channelsByCategory, picked, channelHeading, choices,
            channelCount, channelsWidth, token, displayedGuide, guideRequest, favoriteButton, focusIndex
        )
    }
}
