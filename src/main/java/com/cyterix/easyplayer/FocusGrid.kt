/*
 * Builds directional focus links for nodes laid out in rows. Left and right stay within a row. Up
 * and down jump to the horizontally nearest node in the adjacent non-empty row. Forward walks row
 * by row and wraps to the very first node. A missing neighbour points back to the node itself.
 */
package com.cyterix.easyplayer

import kotlin.math.abs

object FocusGrid {
    fun links(rows: List<List<FocusNode>>): Map<Int, FocusLinks> {
        // Dropping empty rows lets up and down skip them, and it keeps active.first().first() from
        // failing.
        val active = rows.filter { it.isNotEmpty() }
        return buildList {
            active.forEachIndexed { rowIndex, row ->
                row.forEachIndexed { column, node ->
                    val up = active.getOrNull(rowIndex - 1)?.minByOrNull { abs(it.centerX - node.centerX) }?.id ?: node.id
                    val down = active.getOrNull(rowIndex + 1)?.minByOrNull { abs(it.centerX - node.centerX) }?.id ?: node.id
                    val nextRow = active.getOrNull(rowIndex + 1)
                    val next = row.getOrNull(column + 1)
                        ?: nextRow?.firstOrNull()
                        ?: active.first().first()
                    add(
                        node.id to FocusLinks(
                            left = row.getOrNull(column - 1)?.id ?: node.id,
                            right = row.getOrNull(column + 1)?.id ?: node.id,
                            up = up,
                            down = down,
                            forward = next.id
                        )
                    )
                }
            }
        }.toMap()
    }
}
