/*
 * Builds a right-hand side sheet menu and a short text summary of the playing stream.
 * showSideSheet scales every size by ui.height over 720 and fills a ListView with one row per
 * SheetAction. It closes the sheet before running the chosen action. streamSummary reads the
 * player's current video and audio formats and joins whichever quality, frame-rate and channel
 * labels are known.
 */
package com.cyterix.easyplayer

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.media3.common.Player

import java.util.Locale

fun NNActivity.showSideSheet(heading: String, items: List<SheetAction>, onDismiss: (() -> Unit)? = null) {
val dialog = Dialog(this).apply { requestWindowFeature(Window.FEATURE_NO_TITLE) }
// The scale never drops below .5; a ui.height of 1080 gives 1.5, and 360 or less gives .5.
val scale = (ui.height / 720f).coerceAtLeast(.5f)
val padding = (24 * scale).toInt()
val root = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(padding, padding, padding, padding)
    background = glassPanel(24f * scale, true)
}
root.addView(label(heading, 28f * scale, true), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (66 * scale).toInt()))
val list = ListView(this).apply {
    divider = ColorDrawable(Color.argb(70, 155, 165, 174))
    dividerHeight = (1 * scale).toInt()
    selector = panel(Color.TRANSPARENT, accent, 12f * scale, 2)
    setDrawSelectorOnTop(true)
    adapter = object : BaseAdapter() {
        override fun getCount() = items.size
        override fun getItem(position: Int) = items[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, recycled: View?, parent: ViewGroup?): View {
            // The row width matches the window width set below, minus the side padding on both
            // sides; for example, ui.width 1920 at scale 1.5 gives 825 - 72 = 753.
            val rowWidth = (ui.width * .43f).toInt().coerceAtLeast((340 * scale).toInt()) - padding * 2
            val height = (64 * scale).toInt(); val pad = (14 * scale).toInt()
            // Reused rows keep their children, which are built only once. getChildAt below relies
            // on these title calls leaving the title at index 0 and the detail at index 1.
            val row = recycled as? FrameLayout ?: FrameLayout(this@showSideSheet).apply {
                background = glassMenuRow(accent, 12f * scale)
                layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height)
                title(this, "", pad, 0, rowWidth - pad * 3, height, 22f * scale, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
                title(this, "", (rowWidth * .54f).toInt(), 0, (rowWidth * .38f).toInt(), height, 18f * scale, false, MaterialSurfaces.onSurfaceVariant).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END; gravity = Gravity.CENTER_VERTICAL or Gravity.END }
                title(this, "›", rowWidth - pad * 2, 0, pad, height, 28f * scale).gravity = Gravity.CENTER_VERTICAL or Gravity.END
            }
            val item = items[position]
            val title = row.getChildAt(0) as TextView; title.text = item.title
            // Without a detail, the title runs up to the arrow. With a detail, it is cut to 51% so
            // it ends before the detail column, which starts at 54%.
            val titleWidth = if (item.detail.isBlank()) rowWidth - pad * 3 else (rowWidth * .51f).toInt()
            // The params are reassigned only when the width differs, so rebinding a reused row of
            // the same kind does not request a new layout.
            if (title.layoutParams.width != titleWidth) title.layoutParams = title.layoutParams.apply { width = titleWidth }
            val detail = row.getChildAt(1) as TextView; detail.text = item.detail; detail.visibility = if (item.detail.isBlank()) View.GONE else View.VISIBLE
            return row
        }
    }
}
root.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
val close = label("←  Back · Close menu", 19f * scale).apply {
    isFocusable = true; isClickable = true; gravity = Gravity.CENTER; setOnClickListener { dialog.dismiss() }
    background = focusBackground(accent, false, 12f * scale)
}
root.addView(close, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (52 * scale).toInt()))
// The sheet is dismissed before the chosen item's action runs.
list.setOnItemClickListener { _, _, position, _ -> dialog.dismiss(); items[position].action() }
dialog.setContentView(root)
// The callback fires on every close path: an item choice, the Back row, or system back.
onDismiss?.let { cleanup -> dialog.setOnDismissListener { cleanup() } }
dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
dialog.show()
dialog.window?.apply {
    setGravity(Gravity.END or Gravity.CENTER_VERTICAL)
    setLayout((ui.width * .43f).toInt().coerceAtLeast((340 * scale).toInt()), (ui.height * .92f).toInt())
    // Clearing the dim flag leaves the content behind the sheet undimmed.
    clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
}
list.requestFocus()
}

/**
 * Returns an empty string unless a player exists and is ready. For example, height 1080, 23.976
 * fps and 6 channels give "1080p  •  23.98 FPS  •  5.1 AUDIO", and unknown parts are left out.
 */
fun NNActivity.streamSummary(): String {
    val current = player ?: return ""
    if (current.playbackState != Player.STATE_READY) return ""
    val video = current.videoFormat; val audio = current.audioFormat
    val quality = video?.height?.takeIf { it > 0 }?.let { "${it}p" }
    // Whole rates print without decimals, such as "30 FPS". NaN, infinite or non-positive rates
    // are dropped.
    val frameRate = video?.frameRate?.takeIf { it.isFinite() && it > 0f }?.let {
        if (it % 1f == 0f) "${it.toInt()} FPS" else String.format(Locale.ROOT, "%.2f FPS", it)
    }
    val channels = audio?.channelCount?.takeIf { it > 0 }
    val sound = channels?.let { when (it) { 1 -> "MONO"; 2 -> "STEREO"; 6 -> "5.1 AUDIO"; 8 -> "7.1 AUDIO"; else -> "$it CHANNEL AUDIO" } }
    return listOfNotNull(quality, frameRate, sound).joinToString("  •  ")
}
