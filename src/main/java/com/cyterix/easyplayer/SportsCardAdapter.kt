/*
 * Adapts sports events into fixed-size cards for a RecyclerView. It formats start times and
 * reports focus, selection and vertical D-pad moves back to the caller through callbacks. Left and
 * right keys are left to the list's default focus handling.
 */
package com.cyterix.easyplayer

import android.view.KeyEvent
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.text.DateFormat
import java.util.Date

internal class SportsCardAdapter(
    private val activity: NNActivity,
    val events: List<SportsEvent>,
    private val width: Int,
    private val hideScores: Boolean,
    private val time: DateFormat,
    private val focused: (SportsEvent) -> Unit,
    private val selected: (SportsEvent) -> Unit,
    private val vertical: (Int, Int) -> Unit,
) : RecyclerView.Adapter<SportsCardAdapter.Holder>() {
    class Holder(val card: SportsEventCard) : RecyclerView.ViewHolder(card)
    override fun getItemCount() = events.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(SportsEventCard(activity, width).apply {
            layoutParams = RecyclerView.LayoutParams(this@SportsCardAdapter.width, 190)
                .apply { marginEnd = 12 }
        })
    override fun onBindViewHolder(holder: Holder, position: Int) {
        val event = events[position]
        // A start of zero or less shows "Time TBA" instead of a formatted time.
        holder.card.bind(event, event.start.takeIf { it > 0 }
            ?.let { time.format(Date(it)) } ?: "Time TBA", hideScores)
        // Listeners are set again on every bind, so recycled cards report the event at their
        // current position.
        holder.card.setOnClickListener { selected(event) }
        holder.card.setOnFocusChangeListener { _, focus -> if (focus) focused(event) }
        holder.card.setOnKeyListener { _, code, key ->
            if (code in listOf(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN)) {
                // Up and down are consumed on both key down and key up but reported only on key
                // down, as -1 or 1 with the card's adapter position.
                if (key.action == KeyEvent.ACTION_DOWN) vertical(
                    if (code == KeyEvent.KEYCODE_DPAD_UP) -1 else 1,
                    holder.bindingAdapterPosition
                )
                true
            } else false
        }
    }
}
