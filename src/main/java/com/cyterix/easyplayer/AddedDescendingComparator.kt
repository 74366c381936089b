/*
 * Orders channels by their added value, newest first.
 */
package com.cyterix.easyplayer

internal class AddedDescendingComparator : Comparator<Channel> {
    override fun compare(a: Channel, b: Channel): Int {
        // Swapping the arguments reverses the natural order.
        return compareValues(b.added, a.added)
    }
}
