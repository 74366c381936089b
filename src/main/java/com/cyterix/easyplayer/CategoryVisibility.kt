/*
 * Filters category ids: empty ids always pass, hidden ids never pass, and ids outside a non-null
 * known set fail.
 */
package com.cyterix.easyplayer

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
