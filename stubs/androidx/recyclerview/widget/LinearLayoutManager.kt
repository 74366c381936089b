/*
 * Stand-in for androidx.recyclerview.widget.LinearLayoutManager: tells the RecyclerView stand-in
 * to line its items up horizontally or vertically. reverseLayout is kept but not applied.
 */
package androidx.recyclerview.widget

import android.content.Context

open class LinearLayoutManager @JvmOverloads constructor(
    context: Context,
    val orientation: Int = RecyclerView.VERTICAL,
    val reverseLayout: Boolean = false
) : RecyclerView.LayoutManager()
