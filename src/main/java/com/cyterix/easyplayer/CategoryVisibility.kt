/*
 * Filters category ids: empty ids always pass, hidden ids never pass, and ids outside a non-null
 * known set fail.
 */
package com.cyterix.easyplayer

import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder

data class CategoryVisibility(
    val hidden: Set<String> = emptySet(),
    val known: Set<String>? = null
) {
    fun allows(id: String) =
        id.isEmpty() || (id !in hidden && (known == null || id in known))
    fun setVisible(ids: Set<String>, visible: Boolean): CategoryVisibility =
        copy(hidden = if (visible) hidden - ids else hidden + ids,
            known = known?.plus(ids))
}

/*
 * Lets the user hide or show playlist categories per section ("live", "vod", "series") and stores
 * that choice in preferences. The choice is stored as two string sets, "_hidden" and "_known",
 * under a key built from the account identity and the section. categoryMenu and manageCategories
 * offer quick dialog edits. showCategoryVisibility builds a full screen with section tabs, two
 * bulk-toggle rows and one switch per category. It loads missing category lists in the background.
 * Reads go through categoryVisibility, and every writer stores both sets under the same key.
 */

private fun categoryVisibilityKey(account: Account, kind: String) = "category_visibility_${accountIdentity(account)}_$kind"

private fun NNActivity.saveCategoryVisibility(kind: String, state: CategoryVisibility) {
    // Demo mode and a missing account both return before anything is written.
    val account = if (demo) return else account ?: return
    categoryVisibilityKey(account, kind).let {
        prefs.edit().putStringSet("${it}_hidden", state.hidden).putStringSet("${it}_known", state.known).apply()
    }
}

fun NNActivity.categoryMenu(kind: String, category: Category?, refresh: () -> Unit) {
    // Blank ids and ids starting with "@" give no selection, so only the general actions are
    // offered for them.
    val selected = category?.takeIf { it.id.isNotBlank() && !it.id.startsWith("@") }
    val actions = buildList {
        if (kind == "live") add("Sort categories")
        if (kind == "live" && selected != null) add("Move category")
        if (selected != null) add("Hide category")
        add("Manage categories")
    }
    // The callback index maps back into actions, which keeps the order it was built in, so the
    // strings in the when branches must match the added labels exactly.
    showChoiceMenu(selected?.name ?: "Categories", actions) {
        when (actions[it]) {
            "Sort categories" -> chooseListSort("live-categories", "Sort categories", refresh)
            "Move category" -> selected?.let { c -> moveLiveCategory(c, refresh) }
            "Hide category" -> {
                val visibility = categoryVisibility(kind)
                // selected is non-null here because "Hide category" is only added when selected is
                // non-null.
                saveCategoryVisibility(kind, visibility.setVisible(setOf(selected!!.id), false))
                refresh()
            }
            else -> manageCategories(kind, refresh)
        }
    }
}

fun NNActivity.manageCategories(kind: String, refresh: () -> Unit) {
    // Deduplicating by id keeps each checkbox index pointing at exactly one id.
    val choices = (categories[kind].orEmpty()).filter { it.id.isNotBlank() && !it.id.startsWith("@") }.distinctBy { it.id }
    if (choices.isEmpty()) {
        message("No categories available in this section.")
        return
    }
    // Each toggle replaces this local copy, and only Save writes it, so Cancel discards every
    // change.
    var visibility = categoryVisibility(kind)
    val initial = choices.map { visibility.allows(it.id) }.toBooleanArray()
    MaterialAlertDialogBuilder(this)
        .setBackground(panel(Color.rgb(17, 23, 27), Color.rgb(51, 62, 69), 20f, 1))
        .setTitle("Manage categories")
        .setMultiChoiceItems(choices.map { it.name }.toTypedArray(), initial) { _, which, checked ->
            visibility = visibility.setVisible(setOf(choices[which].id), checked)
        }
        .setPositiveButton("Save") { _, _ ->
            saveCategoryVisibility(kind, visibility)
            refresh()
        }
        .setNeutralButton("Show all") { _, _ ->
            saveCategoryVisibility(kind, visibility.setVisible(choices.map { it.id }.toSet(), true))
            refresh()
        }
        .setNegativeButton("Cancel", null)
        .show()
}

fun NNActivity.categoryVisibility(kind: String): CategoryVisibility = if (demo) CategoryVisibility() else {
    val account = account ?: return CategoryVisibility()
    val key = categoryVisibilityKey(account, kind)
    // The null default lets an absent "_known" set stay null, which is different from an empty
    // set.
    CategoryVisibility(prefs.getStringSet("${key}_hidden", null)?.toSet().orEmpty(),
        prefs.getStringSet("${key}_known", null)?.toSet())
}

fun NNActivity.showCategoryVisibility(initialKind: String = "live") {
    // The account is captured here, and later saves and loads compare against it to ignore results
    // for a different account.
    val account = if (demo) return message("Connect a playlist to manage its categories.") else account ?: return message("Connect a playlist to manage its categories.")
    var kind = initialKind
    // The rebuild lambda reads the current value of kind, so it reopens on the last chosen tab.
    scene("category_visibility", { showSettings() }) { showCategoryVisibility(kind) }
    title(stage, "Playlist: ${playlistLabel()}", 26, 93, ui.dw - 52, 39, 20f, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
    val tabs = listOf("live" to "Live TV", "vod" to "Movies", "series" to "Series")
    val buttons = mutableListOf<View>()
    val list = list(stage, 24, 215, ui.dw - 48, ui.dh - 239 + stage.contentTopOffset)
    val status = title(stage, "", 32, 230, ui.dw - 64, 60, 20f, false, Color.LTGRAY)
    var items = emptyList<Category>()
    var visibility = categoryVisibility(kind)
    val loading = mutableSetOf<String>()
    // Rows 0 and 1 are the bulk toggles; categories start at row 2.
    val adapter = object : BaseAdapter() {
        // For example, 5 categories give 7 rows, and no categories gives 0 rows, which also hides
        // the bulk toggles.
        override fun getCount() = if (items.isEmpty()) 0 else items.size + 2
        override fun getItem(position: Int) = items.getOrNull(position - 2)
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, recycled: View?, parent: ViewGroup?): View {
            val category = getItem(position)
            // Row 0 has no category, so checked is null and it gets no switch. Row 1 is on exactly
            // when known is null.
            val checked = when (position) { 1 -> visibility.known == null; else -> category?.let { visibility.allows(it.id) } }
            val label = when (position) { 0 -> if (items.any { visibility.allows(it.id) }) "Hide all categories" else "Show all categories"
                1 -> "Show newly added categories"
                else -> category?.name.orEmpty() }
            return FrameLayout(this@showCategoryVisibility).apply {
                layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 54)
                background = settingsRowBackground(accent)
                contentDescription = if (checked == null) label else "$label, ${if (checked) "On" else "Off"}"
                title(this, label, 20, 0, ui.dw - 175, 54, 20f).apply { gravity = Gravity.CENTER_VERTICAL; maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
                checked?.let { place(this, SettingsSwitch(this@showCategoryVisibility, it, accent), ui.dw - 128, 13, 58, 28) }
            }
        }
    }
    fun save(next: CategoryVisibility) { if (this.account != account) return; visibility = next
        val key = categoryVisibilityKey(account, kind)
        prefs.edit().putStringSet("${key}_hidden", next.hidden).putStringSet("${key}_known", next.known).apply() }
    // Unlike manageCategories, ids starting with "@" are kept here; only blank ids are dropped.
    fun bind(values: List<Category>, empty: String) { val selectable = values.filter { it.id.isNotBlank() }.distinctBy { it.id }
        val knownIds = selectable.map { it.id }.toMutableSet()
        // This adds categories that catalog entries refer to but the list lacks. knownIds.add
        // returns false on repeats, so with list ids {1,2} and entries "2","7","7", one "Category
        // 7" is added.
        val extra = catalogs[kind].orEmpty().mapNotNull { channel -> channel.category.takeIf { it.isNotBlank() && knownIds.add(it) }?.let { Category(it, "Category $it") } }
        items = selectable + extra; adapter.notifyDataSetChanged(); list.isFocusable = items.isNotEmpty()
        if (items.isNotEmpty()) list.setSelection(0)
        status.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE; status.text = empty }
    // Switching tabs reloads the stored visibility for that section before anything is rebound.
    fun choose(next: String) { kind = next; visibility = categoryVisibility(kind)
        buttons.forEachIndexed { index, view -> view.isSelected = tabs[index].first == kind }
        categories[next]?.let { return bind(it, "This playlist has no categories in this section.") }
        // The loading set allows at most one fetch per section at a time.
        bind(emptyList(), "Loading categories…"); if (!loading.add(next)) return
        // Results are cached only if the account is unchanged, and bound only if that tab is still
        // selected.
        job({ net.categories(account, next) }, { values -> loading.remove(next); if (this.account == account) { categories[next] = values
            // Clearing the loading entry on failure lets the next tab selection start a new fetch.
            if (kind == next) bind(values, "This playlist has no categories in this section.") } }) { _ -> loading.remove(next); if (kind == next) bind(emptyList(), "Could not load categories. Select the tab to retry.") } }
    list.adapter = adapter; list.selector = focusBackground(accent, false, 12f); list.isDrawSelectorOnTop = true; wrapList(list)
    list.setOnItemClickListener { _, _, position, _ -> val next = when (position) {
        // If no category is visible, this shows all of them; otherwise it hides all. With ids
        // {a,b} and only a allowed, none is false, so both are hidden.
        0 -> { val ids = items.map { it.id }.toSet(); visibility.setVisible(ids, ids.none(visibility::allows)) }
        // This switches known between null and a snapshot of the current ids.
        1 -> visibility.copy(known = if (visibility.known == null) items.map { it.id }.toSet() else null)
        else -> adapter.getItem(position)?.let { visibility.setVisible(setOf(it.id), !visibility.allows(it.id)) }
    } ?: return@setOnItemClickListener
        save(next); adapter.notifyDataSetChanged() }
    // 72 is the 24-pixel margin on each side plus two 12-pixel gaps between the three tabs.
    val width = (ui.dw - 72) / tabs.size
    tabs.forEachIndexed { index, (name, label) -> buttons += tile(stage, label, name, 24 + index * (width + 12), 148, width, 54) { choose(name) } }
    // choose runs last, after the adapter and tabs exist, because it updates both and may start a
    // load.
    linkRows(listOf(buttons, listOf(list))); initialFocus(buttons[tabs.indexOfFirst { it.first == kind }]); choose(kind)
}
