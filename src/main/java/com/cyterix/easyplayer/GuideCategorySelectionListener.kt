/*
 * Reacts to selection changes in the category ListView by focusing the chosen category in the
 * guide and then centering it. It holds the same shared Ref state as the guide, so updates that
 * showGuideFocusCategory makes to the shown channels, navigation position and inspected channel
 * reach every other holder of those Refs. Selections are ignored unless the list has focus and is
 * marked open.
 */
package com.cyterix.easyplayer

import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** Focuses the selected category and centers it while the category list has focus and is open. */
internal class GuideCategorySelectionListener(private val cats: ListView, private val categoriesOpen: Ref.BooleanRef, private val centerCategory: () -> Unit, private val choices: Ref.ObjectRef<List<Category>>, private val activity: NNActivity, private val categoryWork: SettledNavigation, private val shown: Ref.ObjectRef<List<Channel>>, private val all: Ref.ObjectRef<List<Channel>>, private val channelsByCategory: Ref.ObjectRef<Map<String, List<Channel>>>, private val navigationIndex: Ref.IntRef, private val navigationColumn: Ref.IntRef, private val rows: GuideGridView, private val updateEmpty: Ref.ObjectRef<() -> Unit>, private val inspected: Ref.ObjectRef<Channel?>, private val selectedProgramme: Ref.ObjectRef<Programme?>, private val channelName: TextView, private val programmeTitle: TextView, private val timing: TextView, private val duration: TextView, private val description: TextView, private val next: TextView, private val progress: ProgressBar, private val logo: ImageView, private val star: NNIcon, private val local: MutableMap<String, List<Programme>>, private val start: Long, private val windowDuration: Ref.LongRef, private val timelineWidth: Ref.IntRef, private val preview: FrameLayout, private val guideRequestRunning: Ref.BooleanRef, private val checkedXml: MutableSet<String>) : AdapterView.OnItemSelectedListener {
    /**
     * Losing the selection does nothing, so the guide keeps the category it last focused.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {}
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Both checks must pass, so a selection change made while the list lacks focus or while
        // categoriesOpen is false leaves the guide unchanged.
        if((cats.hasFocus() && categoriesOpen.element)) {
            // The adapter position is passed last as the index of the chosen category.
            showGuideFocusCategory(choices, activity, cats, categoryWork, shown, all, channelsByCategory, navigationIndex, navigationColumn, rows, updateEmpty, inspected, selectedProgramme, channelName, programmeTitle, timing, duration, description, next, progress, logo, star, local, start, windowDuration, timelineWidth, preview, guideRequestRunning, checkedXml, position)
            // Centering runs after focusing, so it acts on the category that was just made
            // current.
            centerCategory()
        }
    }
}
