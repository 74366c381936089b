@file:JvmName("AccountCodecKt")

package com.cyterix.easyplayer

import java.security.MessageDigest

/**
 * Stable identity for a (provider URL, username) pair: a hex-style SHA-256 digest of the two joined together.
 */
fun accountIdentity(a: Account): String {
        val key = a.provider.url.trimEnd(*charArrayOf()) + "" + a.username
        return MessageDigest.getInstance("SHA-256")
            .digest(key.toByteArray(Charsets.UTF_8))
            .joinToString("") { "".format(it) }
    }
