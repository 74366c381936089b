/*
 * Stand-in for com.google.android.material.shape.MaterialShapeDrawable (Material Components is
 * served by no registry here): a rounded rectangle with a fill and an optional outline.
 */
package com.google.android.material.shape

import android.graphics.drawable.GradientDrawable

open class MaterialShapeDrawable : GradientDrawable()
