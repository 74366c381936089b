/*
 * Shows a modal dialog that explains why sign-in failed. A LoginRejected exception is reduced to
 * its LoginFailure reason, which picks the title and message. Any other exception gets a generic
 * title, and the message quotes the HTTP status when the error is a ProviderHttpError. The dialog
 * builds its own vertical panel with the title, the message and one OK button that only dismisses
 * it.
 */
package com.cyterix.easyplayer

import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

fun NNActivity.showLoginFailure(error: Exception) {
    // Nothing is shown when the activity is finishing or destroyed, so no dialog window is
    // attached to an activity that is going away.
    if (isFinishing || isDestroyed) return
    // Exceptions that are not LoginRejected give null here, and null selects the generic texts
    // below.
    val failure = (error as? LoginRejected)?.reason
    val title = when (failure) {
        LoginFailure.INVALID -> "Login failed"
        LoginFailure.INACTIVE -> "Account inactive"
        LoginFailure.EXPIRED -> "Account expired"
        null -> "Unable to sign in"
    }
    val message = when (failure) {
        LoginFailure.INVALID -> "Please check your selected provider, username and password, then try again."
        LoginFailure.INACTIVE -> "Your provider reports that this account is inactive. Please contact your provider."
        LoginFailure.EXPIRED -> "Your subscription has expired. Please contact your provider to renew your account."
        null -> if (error is ProviderHttpError) "The provider returned HTTP ${error.status}. Its server may be unavailable or refusing requests. Please try again later or contact your provider." else "Unable to complete sign-in. The provider may be unavailable or its server address may be incorrect. Please try again later."
    }
    val dialog = Dialog(this).apply { requestWindowFeature(Window.FEATURE_NO_TITLE) }
    // This converts 24dp to pixels; at density 2.0 it is 48 px, and half of that is used as the
    // gap above the message.
    val padding = (24 * resources.displayMetrics.density).toInt()
    val root = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(padding, padding, padding, padding)
        background = panel(MaterialSurfaces.high, MaterialSurfaces.outlineVariant, 28f)
    }
    root.addView(TextView(this).apply {
        text = title
        textSize = 24f
        setTextColor(Color.WHITE)
        setTypeface(typeface, Typeface.BOLD)
    }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    root.addView(TextView(this).apply {
        text = message
        textSize = 18f
        setTextColor(Color.rgb(210, 224, 235))
        setPadding(0, padding / 2, 0, padding)
    }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    val ok = TextView(this).apply {
        text = "OK"
        textSize = 20f
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        isFocusable = true
        isClickable = true
        // With touch focus off, a tap clicks OK at once instead of first focusing it, while D-pad
        // navigation can still focus it.
        isFocusableInTouchMode = false
        background = focusBackground(accent)
        setOnClickListener { dialog.dismiss() }
    }
    root.addView(ok, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (52 * resources.displayMetrics.density).toInt()))
    dialog.setContentView(root)
    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    // Sizing and dimming are applied after show(); the dialog takes 72% of screen width, for
    // example 1382 px of 1920. OK takes focus so a remote's centre key can dismiss it straight
    // away.
    dialog.show(); dialog.window?.setLayout((resources.displayMetrics.widthPixels * .72f).toInt(), WindowManager.LayoutParams.WRAP_CONTENT); dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); dialog.window?.setDimAmount(.65f); ok.requestFocus()
}
