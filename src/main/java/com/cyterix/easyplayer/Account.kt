package com.cyterix.easyplayer

data class Account(
    val provider: Provider,
    val username: String,
    val password: String,
    val expires: Long,
    val zone: String,
    /** The server's concurrent-connection cap, or null when none is known. */
    val maxConnections: Int? = null,
)
