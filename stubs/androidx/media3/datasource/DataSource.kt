/*
 * Stand-in for androidx.media3.datasource.DataSource: reads the bytes of one URI. The stand-in
 * player opens its media item's URI through the DataSource.Factory given to
 * DefaultMediaSourceFactory (or DefaultDataSource.Factory when none was given).
 */
package androidx.media3.datasource

import android.net.Uri
import java.io.IOException

interface DataSource {
    /** Opens [uri]; returns the body length in bytes, or C.LENGTH_UNSET when unknown. */
    @Throws(IOException::class)
    fun open(uri: Uri): Long

    /** Reads up to [length] bytes; C.RESULT_END_OF_INPUT at the end. */
    @Throws(IOException::class)
    fun read(buffer: ByteArray, offset: Int, length: Int): Int

    /** Response headers of an HTTP source (empty otherwise). */
    val responseHeaders: Map<String, List<String>>

    /** Ends the read; may be called from another thread to abort a blocked read. */
    fun close()

    fun interface Factory {
        fun createDataSource(): DataSource
    }
}
