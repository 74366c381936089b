/*
 * Binds channels into reusable LiveChannelRow views and fills in each row's current programme
 * through a delayed background pass. getView records the parent ListView and schedules the warm
 * runnable whenever a drawn row lacks a programme. The runnable fetches the cached XMLTV for the
 * account captured at construction, stores non-empty guides in activity.guides stamped with the
 * request time, refreshes the list, then schedules itself again. The tried set and warming flag
 * mean each channel is requested at most once per adapter and only one batch runs at a time.
 */
package com.cyterix.easyplayer

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView

/** Channel rows with the EPG warm-up that fills in which show is airing on each one. */
internal class ChannelAdapter(private val activity: NNActivity, private val items: List<Channel>,
                             private val selected: () -> Int, private val rowWidth: Int) : BaseAdapter() {
    /** The list this adapter was last bound to, taken from getView's parent. */
    private var boundList: ListView? = null
    /**
     * Revision snapshot; once the activity's revision moves on, the warm pass returns early, so an
     * outdated adapter never fetches.
     */
    private val ownerRevision = activity.revision
    private val ownerAccount = activity.account
    /**
     * Channel ids already requested; never cleared, so a channel whose guide came back empty is
     * not asked for again by this adapter.
     */
    private val tried = mutableSetOf<String>()
    /** True while a guide batch is being fetched in the background. */
    private var warming = false
    /** Fetches cached guides for the visible rows that have no programme yet, trying each channel once,
        then redraws the list and checks again after a short delay. */
    private val warm: Runnable = object : Runnable {
        override fun run() {
            val list = boundList ?: return; val active = ownerAccount ?: return
            // Also stops when the list now holds another adapter or a batch is still in flight.
            if (activity.revision != ownerRevision || list.adapter !== this@ChannelAdapter || warming) return
            val first = list.firstVisiblePosition.coerceAtLeast(0)
            // Example: first visible position 20 with 7 children gives max(7, 10) = 10 channels,
            // positions 20 to 29, before filtering.
            val batch = items.drop(first).take(maxOf(list.childCount, 10))
                .filter { it.id !in tried && activity.browserProgramme(it) == null }
            if (batch.isEmpty()) return
            // Ids are marked before the fetch, so a failed fetch does not lead to retries.
            tried += batch.map { it.id }; warming = true; val requestedAt = System.currentTimeMillis()
            activity.job({
                val xml = activity.net.cachedXmltv(active)
                batch.associate { it.id to RemotePlaybackPolicy.optionalGuide { xml?.forChannel(it) }.orEmpty() }
            }, { programmes ->
                warming = false
                programmes.forEach { (id, guide) ->
                    if ((activity.guides[id]?.first ?: 0L) <= requestedAt && guide.isNotEmpty())
                        activity.guides[id] = requestedAt to guide
                }
                refreshLiveProgrammes(activity, list)
                // Checks again after the redraw and stops once a pass finds nothing new to fetch.
                list.removeCallbacks(warm); list.postDelayed(warm, 180L)
            }, { warming = false })
        }
    }

    override fun getCount() = items.size
    override fun getItem(i: Int) = items[i]
    override fun getItemId(i: Int) = i.toLong()
    override fun getView(i: Int, recycled: View?, parent: ViewGroup?): View {
        val channel = items[i]
        boundList = parent as? ListView
        // Removing before posting merges the many getView calls of one layout into a single pass
        // 180 ms later.
        if (activity.browserProgramme(channel) == null) { boundList?.removeCallbacks(warm); boundList?.postDelayed(warm, 180L) }
        val isSelected = i == selected()
        // A recycled row is reused only when built for the same width.
        val row = (recycled as? LiveChannelRow)?.takeIf { it.rowWidth == rowWidth } ?: LiveChannelRow(
            activity, rowWidth, activity.guideNameRowHeight(GuideTextSize.CHANNEL, 64))
        row.channel = channel
        // The tag caches the selection state so the background is rebuilt only when it changes.
        if (row.tag != isSelected) { row.background = browserRowBackground(activity.accent, isSelected); row.tag = isSelected }
        row.number.text = (i + 1).toString(); row.name.text = channel.name
        row.programme.text = activity.browserProgramme(channel)?.title ?: "Programme information unavailable"
        row.name.scrollChannelName(isSelected)
        val hasLogo = channel.icon.startsWith("http")
        row.logo.visibility = if (hasLogo) View.VISIBLE else View.GONE
        row.fallback.visibility = if (hasLogo) View.GONE else View.VISIBLE
        // Clearing the image when the icon changes stops a recycled row from briefly showing
        // another channel's logo.
        if (row.logo.tag != channel.icon) { row.logo.tag = channel.icon; row.logo.setImageDrawable(null) }
        if (hasLogo) activity.loadArtwork(row.logo, channel.icon)
        val hasCatchup = CatchupPolicy.days(channel) > 0; row.catchup.visibility = if (hasCatchup) View.VISIBLE else View.GONE
        // Example: width 400 with catch-up gives 400 - 96 - 28 = 276 for the name.
        val textWidth = rowWidth - 96 - if (hasCatchup) 28 else 0
        if (row.name.layoutParams.width != textWidth) row.name.layoutParams = row.name.layoutParams.apply { width = textWidth }
        return row
    }
}
