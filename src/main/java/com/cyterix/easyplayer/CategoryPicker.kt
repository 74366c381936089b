/*
 * Acts as a category-selection callback that captures the library screen's shared state and
 * rerenders the category list for whichever category name it receives. The Ref holders let it see
 * list replacements made after it was built.
 */
package com.cyterix.easyplayer

import android.widget.ListView
import kotlin.jvm.internal.Ref

internal class CategoryPicker(
    private val visibleGroups: Ref.ObjectRef<List<Category>>,
    private val groups: Ref.ObjectRef<List<Category>>,
    private val categoriesView: ListView,
    private val activity: NNActivity,
    private val all: Ref.ObjectRef<List<Channel>>,
    private val counts: Map<String, Int>,
    private val recentNow: Long,
    private val inProgress: Map<String, Int>,
    private val favorites: Set<String>,
    private val state: LibraryState,
) : (String) -> Unit {
    override fun invoke(category: String) {
        renderCategories(visibleGroups, groups, categoriesView, activity, all, counts, recentNow, inProgress, favorites, state, category)
    }
}
