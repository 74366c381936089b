/*
 * Feeds a poster grid from the list held in shown, so replacing that list and notifying the
 * adapter changes what is drawn. Each tile is built once, remembered as a PosterTile in the
 * frame's tag and rebound on reuse.
 */
package com.cyterix.easyplayer

import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref

internal class VodGridAdapter(
    private val shown: Ref.ObjectRef<List<Channel>>,
    private val activity: NNActivity,
    private val inProgress: Map<String, Int>,
    private val favorites: Set<String>,
    private val kind: String,
) : BaseAdapter() {
    /**
     * Counts and items are read through the Ref on every call, never from a copy.
     */
    override fun getCount(): Int = shown.element.size
    override fun getItem(position: Int): Channel = shown.element[position]
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, recycled: View?, parent: ViewGroup?): View {
        val channel = shown.element[position]
        // A recycled view carries its PosterTile in its tag, so its child views are reused instead
        // of rebuilt.
        val holder = (recycled?.tag as? PosterTile) ?: run {
            val frame = FrameLayout(activity).apply { background = vodPanel() }
            val image = activity.poster(frame, kind, 4, 4, 150, 206)
            val name = activity.title(frame, "", 8, 216, 142, 47, 16f, true)
                .apply {
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                }
            val mark = activity.title(frame, "", 10, 9, 100, 26, 14f, true, activity.accent).apply {
                setPadding(7, 0, 0, 0)
                background = panel(Color.rgb(17, 23, 27), 0, 10f, 0)
            }
            PosterTile(ViewGroup.LayoutParams.MATCH_PARENT, 270, image, name, mark, frame).also { frame.tag = it }
        }
        activity.setPoster(holder.image, channel.icon)
        holder.title.text = channel.name
        // Progress outranks favorite, so a favorite that is also in progress shows only
        // "Continue".
        holder.mark.text = when {
            inProgress.containsKey(channel.id) -> "Continue"
            favorites.contains(channel.id) -> "★ Favorite"
            else -> ""
        }
        // Hides the badge when neither state applies.
        holder.mark.visibility = if (holder.mark.text.isEmpty()) View.GONE else View.VISIBLE
        // Trim drops the trailing space left by an empty badge, so an unmarked tile reads as just
        // its name.
        holder.frame.contentDescription = listOf(channel.name, holder.mark.text).joinToString(" ").trim()
        return holder.frame
    }
}
