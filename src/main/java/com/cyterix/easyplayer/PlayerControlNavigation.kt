/*
 * Moves an index by step, clamped to 0 through count − 1.
 */
package com.cyterix.easyplayer

internal object PlayerControlNavigation {
    fun move(index: Int, step: Int, count: Int) =
        if (count > 0) (index + step).coerceIn(0, count - 1) else 0
}
