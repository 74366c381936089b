/*
 * Carries an HTTP status code in an IllegalStateException with a readable message.
 */
package com.cyterix.easyplayer

internal class ProviderHttpError(val status: Int) : IllegalStateException("Server returned HTTP $status")
