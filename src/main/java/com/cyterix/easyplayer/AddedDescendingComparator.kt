/*
 * Orders channels by their added value, newest first.
 */
package com.cyterix.easyplayer

import java.util.Comparator

internal class AddedDescendingComparator : Comparator<Channel> {
    override fun compare(a: Channel, b: Channel): Int {
        // Swapping the arguments reverses the natural order.
        return compareValues(b.added, a.added)
    }
}
