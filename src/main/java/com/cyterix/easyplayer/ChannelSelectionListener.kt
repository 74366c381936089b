/*
 * Opens the inspect view for a channel when the channel list's selection moves. It shares the
 * visible list, the inspected channel and the guide cells with the rest of the live screen, so
 * whatever showLiveInspect writes there is seen by the other listeners.
 */
package com.cyterix.easyplayer

import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class ChannelSelectionListener(
    private val restoringChannel: Ref.BooleanRef, private val channels: ListView,
    private val visible: Ref.ObjectRef<List<Channel>>, private val inspected: Ref.ObjectRef<Channel?>, private val token: Int,
    private val picked: Ref.IntRef, private val activity: NNActivity, private val name: TextView,
    private val displayedGuide: Ref.ObjectRef<List<Programme>>, private val detailsMessage: Ref.ObjectRef<String>,
    private val details: LiveProgrammeDetails, private val guideRequest: Ref.ObjectRef<Runnable>,
    private val favoriteButton: NNIcon,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Ignored while a channel is being restored, when the list lacks focus, for an
        // out-of-range position, or when the channel is already inspected, so a selection change
        // never reopens the same channel.
        if (!restoringChannel.element && channels.hasFocus() && position in 0 until visible.element.size &&
            inspected.element?.id != visible.element[position].id) showLiveInspect(
                token, inspected, picked, visible, channels, activity, name, displayedGuide, detailsMessage,
                details, guideRequest, favoriteButton, visible.element[position]
            )
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
