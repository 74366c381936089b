/*
 * Moves a selection index one step up or down, wrapping at both ends; an empty list gives -1 and
 * an out-of-range index gives 0.
 */
package com.cyterix.easyplayer

internal object RemoteListNavigation {
    fun move(index: Int, down: Boolean, count: Int): Int {
        if (count <= 0) return -1
        if (index !in 0 until count) return 0
        return if (down) {
            if (index == count - 1) 0 else index + 1
        } else {
            if (index == 0) count - 1 else index - 1
        }
    }
}
