/*
 * Wraps a stream so that every read checks for thread interruption, a System.nanoTime deadline and
 * a running byte total, and throws once any limit is passed.
 */
package com.cyterix.easyplayer

import java.io.FilterInputStream
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.SocketTimeoutException

class LimitedProviderInput(
    input: InputStream,
    private val maximum: Long,
    private val deadline: Long
) : FilterInputStream(input) {
    private var total = 0L

    /**
     * Runs on each read result; -1 or 0 adds nothing, so with maximum 100, reads of 60 and then 50
     * bytes throw on the second read.
     */
    private fun count(read: Int): Int {
        if (Thread.currentThread().isInterrupted) throw InterruptedIOException("Provider request canceled")
        if (System.nanoTime() > deadline) throw SocketTimeoutException("Provider response timed out")
        if (read > 0 && total.let { it + read }.also { total = it } > maximum) throw ProviderResponseTooLarge()
        return read
    }

    override fun read(): Int {
        val value = `in`.read()
        count(if (value < 0) 0 else 1)
        return value
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int = count(`in`.read(b, off, len))
}
