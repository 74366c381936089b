/*
 * Exception that carries the LoginFailure reason so feedback can name it.
 */
package com.cyterix.easyplayer

class LoginRejected(val reason: LoginFailure) : IllegalStateException("Account sign-in rejected")
