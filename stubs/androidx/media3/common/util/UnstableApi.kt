/*
 * Stand-in for androidx.media3.common.util.UnstableApi: the opt-in marker that Captions.kt names
 * in @OptIn(UnstableApi::class). It marks nothing in the stand-in; it only has to exist.
 */
package androidx.media3.common.util

import androidx.annotation.RequiresOptIn

@RequiresOptIn(level = RequiresOptIn.Level.ERROR)
@Retention(AnnotationRetention.BINARY)
annotation class UnstableApi
