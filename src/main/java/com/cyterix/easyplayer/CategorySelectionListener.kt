/*
 * Switches the channel list to the category whose row gains selection, then recentres the category
 * list. The shared cells for all channels, per-category lists, visible channels and picked index
 * are handed to showLiveChooseCategory, which updates the channel heading, count and list.
 */
package com.cyterix.easyplayer

import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class CategorySelectionListener(
    private val list: ListView, private val centerCategory: () -> Unit,
    private val choices: Ref.ObjectRef<List<Category>>, private val activity: NNActivity,
    private val categoryWork: SettledNavigation, private val all: Ref.ObjectRef<List<Channel>>,
    private val channelsByCategory: Ref.ObjectRef<Map<String, List<Channel>>>, private val visible: Ref.ObjectRef<List<Channel>>,
    private val picked: Ref.IntRef, private val channelHeading: TextView, private val channelCount: TextView,
    private val channels: ListView, private val channelsWidth: Int, private val inspected: Ref.ObjectRef<Channel?>,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Only reacts while the category list has focus, so selection changes made while focus is
        // elsewhere leave the channel list alone.
        if (list.hasFocus()) { showLiveChooseCategory(choices, activity, list, categoryWork, all, channelsByCategory, visible, picked, channelHeading, channelCount, channels, channelsWidth, inspected, position); centerCategory() }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
