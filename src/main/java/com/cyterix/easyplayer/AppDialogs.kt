/*
 * Shows one custom dialog at a time over an NNActivity and tracks it in activeAppDialog. The
 * dialog is a rounded dark column with an icon and heading row, the message, an optional
 * indeterminate progress bar and up to two buttons. All sizes scale with screen height through px.
 * Once the dialog is shown, focus moves to a button.
 */
package com.cyterix.easyplayer

import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar

private var activeAppDialog: Dialog? = null

internal fun NNActivity.showAppDialog(
    heading: String,
    message: String,
    primary: String? = "OK",
    onPrimary: (() -> Unit)? = null,
    secondary: String? = null,
    onSecondary: (() -> Unit)? = null,
    cancelable: Boolean = true,
    preferSecondary: Boolean = false,
    progress: Boolean = false,
    icon: String = "info",
): Dialog {
    // Two steps keep only the newest dialog in activeAppDialog: the previous dialog is closed
    // here, and the dismiss listener checks identity. Without that check, a late dismissal of an
    // older dialog could clear the newer one.
    activeAppDialog?.dismiss()
    val m = resources.displayMetrics
    // The scale is screen height over 720, floored at 0.65. A 1080-pixel-high screen gives 1.5, so
    // px(28) is 42; a 360-pixel screen gives 0.65, so px(28) is 18.
    val s = (m.heightPixels / 720f).coerceAtLeast(0.65f)
    fun px(v: Int) = (v * s).toInt()
    val root = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(px(28), px(26), px(28), px(26))
        background = GradientDrawable().apply {
            setColor(Color.rgb(17, 23, 27)); cornerRadius = 20f * s
            setStroke(1, Color.rgb(51, 62, 69))
        }
    }
    root.addView(
        LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(
                NNIcon(this@showAppDialog, icon, accent),
                LinearLayout.LayoutParams(px(34), px(34)).apply { rightMargin = px(14) },
            )
            // With zero width and weight 1, the heading takes whatever space the icon leaves.
            addView(
                label(this@showAppDialog, heading, (27 * s), true).apply { maxLines = 2 },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
            )
        },
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT),
    )
    root.addView(
        label(this, message, (20 * s), false, Color.rgb(210, 217, 222)).apply {
            setLineSpacing(4f * s, 1f)
        },
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = px(18); bottomMargin = px(24) },
    )
    if (progress) {
        root.addView(
            ProgressBar(
                this,
                null,
                android.R.attr.progressBarStyleHorizontal,
            ).apply {
                isIndeterminate = true
                indeterminateTintList = ColorStateList.valueOf(accent)
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px(5)),
        )
    }

    val actions = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
    val dialog = Dialog(this)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setCancelable(cancelable)
    activeAppDialog = dialog
    dialog.setOnDismissListener { if (activeAppDialog === dialog) activeAppDialog = null }
    fun button(text: String, primaryStyle: Boolean, action: (() -> Unit)?) =
        label(this, text, (20 * s), true)
            .apply {
                gravity = Gravity.CENTER
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                // The button is not focusable in touch mode, so a tap clicks at once, while keys
                // and D-pad can still focus it.
                isFocusable = true; isClickable = true; isFocusableInTouchMode = false
                setPadding(px(12), 0, px(12), 0)
                // States are matched in order, so the empty default set must stay last. For
                // primary buttons the default fill keeps the accent's RGB with alpha 0x16, so an
                // accent of 0xFF3399CC gives 0x163399CC.
                background = StateListDrawable().apply {
                    addState(intArrayOf(android.R.attr.state_focused), selectedPanel(accent, s))
                    addState(intArrayOf(android.R.attr.state_pressed), selectedPanel(accent, s))
                    addState(
                        intArrayOf(),
                        panel(
                            (
                                if (primaryStyle) (accent and 0x00FFFFFF) or 0x16000000 else Color.rgb(23, 30, 35)
                            ),
                            if (primaryStyle) accent else Color.rgb(61, 73, 81),
                            (11 * s),
                            1,
                        ),
                    )
                }
                // Dismissing before the action means an action that opens another dialog finds
                // this one already closed.
                setOnClickListener { dialog.dismiss(); action?.invoke() }
            }
    // The secondary button is added first so it sits left of the primary. The gap goes on the
    // primary only when both buttons exist, and the row is added only if there is at least one
    // button.
    val secondaryButton =
        secondary?.let { button(it, false, onSecondary) }
            ?.also {
                actions.addView(it, LinearLayout.LayoutParams(0, px(52), 1f))
            }

    val primaryButton = primary?.let { button(it, true, onPrimary) }
    primaryButton?.let {
        actions.addView(
            it,
            LinearLayout.LayoutParams(0, px(52), 1f).apply {
                if (secondaryButton != null) leftMargin = px(12)
            },
        )
    }
    if (secondaryButton != null || primaryButton != null) {
        root.addView(actions, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    dialog.setCanceledOnTouchOutside(cancelable)
    dialog.setContentView(root)
    dialog.window?.apply {
        // A transparent window background lets the rounded root drawable show without the default
        // window frame.
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        attributes = attributes.apply {
            // Width is 80% of screen width, capped at px(720). For example, 1920 pixels wide at
            // scale 1.5 gives min(1536, 1080) = 1080.
            width = minOf((m.widthPixels * 0.80f).toInt(), px(720))
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            dimAmount = 0.65f
            windowAnimations = 0
        }
    }
    dialog.show()
    // Focus is posted so it is requested after the dialog's views are attached. preferSecondary
    // chooses the secondary button first and falls back to the primary; otherwise the order is
    // reversed.
    root.post {
        (if (preferSecondary) secondaryButton ?: primaryButton else primaryButton ?: secondaryButton)?.requestFocus()
    }
    return dialog
}

/**
 * Highlight for focused or pressed buttons, using the color's RGB at alpha 0x2D, stronger than the
 * primary default's 0x16.
 */
private fun NNActivity.selectedPanel(color: Int, s: Float) = panel(
    (color and 0x00FFFFFF) or 0x2D000000,
    color,
    (11 * s),
    2,
)
