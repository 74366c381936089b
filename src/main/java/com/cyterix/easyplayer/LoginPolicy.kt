/*
 * Decides why an account may not sign in, or returns null when it may.
 */
package com.cyterix.easyplayer

object LoginPolicy {
    fun failure(authenticated: Boolean, status: String, expires: Long, now: Long): LoginFailure? = when {
        // Expiry wins over every other case, and an expires value of zero or less never counts as
        // expired.
        status.trim().equals("Expired", true) || (expires > 0 && expires <= now) -> LoginFailure.EXPIRED
        !authenticated -> LoginFailure.INVALID
        !status.trim().equals("Active", true) -> LoginFailure.INACTIVE
        else -> null
    }
}
