/*
 * Orders items by name in either direction or by a saved id order, returning a new list; any other
 * mode returns the input unchanged.
 */
package com.cyterix.easyplayer

import java.text.Collator
import java.util.Locale

/** Applies an order mode to a list without mutating it. */
object ListOrderPolicy {
    const val PROVIDER = 0
    const val ASC = 1
    const val DESC = 2
    const val CUSTOM = 3

    fun <T> apply(
        items: List<T>,
        mode: Int,
        custom: List<String>,
        id: (T) -> String,
        name: (T) -> String
    ): List<T> = when (mode) {
        ASC, DESC -> {
            // Primary strength ignores case and accent differences, and names that compare equal
            // keep their input order because the sort is stable.
            val collator = Collator.getInstance(Locale.ROOT).apply {
                strength = Collator.PRIMARY
            }
            items.sortedWith { a, b ->
                if (mode == ASC) collator.compare(name(a), name(b))
                else collator.compare(name(b), name(a))
            }
        }
        CUSTOM -> {
            // Items missing from the custom order go last.
            val ranks = custom.distinct().withIndex().associate { it.value to it.index }
            // For example, custom [b, a, b] ranks b as 0 and a as 1; unlisted ids get
            // Int.MAX_VALUE and keep their input order.
            items.sortedBy { ranks[id(it)] ?: Int.MAX_VALUE }
        }
        else -> items
    }
}
