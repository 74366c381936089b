/*
 * Stand-in for com.google.android.material.dialog.MaterialAlertDialogBuilder (Material Components
 * is served by no registry here): the platform AlertDialog.Builder whose dialog window takes the
 * background drawable given to setBackground.
 */
package com.google.android.material.dialog

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.Drawable

open class MaterialAlertDialogBuilder(context: Context) : AlertDialog.Builder(context) {
    private var background: Drawable? = null

    fun setBackground(drawable: Drawable?): MaterialAlertDialogBuilder = apply { background = drawable }

    override fun create(): AlertDialog = super.create().also { dialog -> background?.let { dialog.window?.setBackgroundDrawable(it) } }
}
