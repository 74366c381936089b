package com.cyterix.easyplayer

/** Categories of login failure. */
internal enum class LoginFailure { EXPIRED, INVALID, INACTIVE }
