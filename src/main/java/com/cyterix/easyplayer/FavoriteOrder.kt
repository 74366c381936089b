/*
 * Reorders lists: move shifts one item to a new index, and merge applies a saved order.
 */
package com.cyterix.easyplayer

object FavoriteOrder {
    fun <T> move(source: List<T>, from: Int, to: Int): List<T> {
        if (from !in source.indices || to !in source.indices || from == to) return source
        return source.toMutableList().also { items -> items.add(to, items.removeAt(from)) }
    }

    fun <T, K> merge(source: List<T>, order: List<T>, identity: (T) -> K): List<T> {
        val keys = order.map(identity).toSet()
        // Each source slot whose key appears in order takes order's next item in sequence; all
        // other slots keep their item.
        val ordered = order.iterator()
        return source.map { item ->
            if (identity(item) in keys && ordered.hasNext()) ordered.next() else item
        }
    }
}
