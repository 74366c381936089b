/*
 * The "Account expires" text of the account details: the expiry date of the signed-in playlist,
 * "Preview" in preview mode and "Not provided" when the provider gave no date.
 */
package com.cyterix.easyplayer

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun NNActivity.accountExpiryLabel(): String {
    if (demo) return "Preview"
    // Account.expires holds epoch seconds; 0 means the provider sent none.
    val expires = account?.expires ?: 0L
    return if (expires <= 0L) "Not provided" else SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(Date(expires * 1000))
}
