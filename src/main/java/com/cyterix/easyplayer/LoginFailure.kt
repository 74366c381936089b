package com.cyterix.easyplayer

/** Categories of login failure. */
enum class LoginFailure { EXPIRED, INVALID, INACTIVE }
