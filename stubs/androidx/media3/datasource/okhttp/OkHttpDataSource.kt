/*
 * Stand-in for androidx.media3.datasource.okhttp.OkHttpDataSource: HTTP reads through an okhttp3
 * Call.Factory (e.g. LivePlaybackHttp's client, so its cancel() also stops the player's reads),
 * sending the configured User-Agent; a non-2xx response throws InvalidResponseCodeException.
 */
package androidx.media3.datasource.okhttp

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.HttpDataSource
import java.io.IOException
import java.io.InputStream
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response

class OkHttpDataSource private constructor(
    private val callFactory: Call.Factory,
    private val userAgent: String?
) : HttpDataSource {
    @Volatile private var call: Call? = null
    @Volatile private var response: Response? = null
    @Volatile private var input: InputStream? = null
    override var responseHeaders: Map<String, List<String>> = emptyMap()
        private set

    class Factory(private val callFactory: Call.Factory) : DataSource.Factory {
        private var userAgent: String? = null
        fun setUserAgent(userAgent: String?) = apply { this.userAgent = userAgent }
        override fun createDataSource(): DataSource = OkHttpDataSource(callFactory, userAgent)
    }

    override fun open(uri: Uri): Long {
        val request = Request.Builder().url(uri.toString())
            .apply { userAgent?.let { header("User-Agent", it) } }
            .build()
        val c = callFactory.newCall(request)
        call = c
        val r = c.execute()
        response = r
        responseHeaders = r.headers.toMultimap()
        // A failed status throws with the headers only, while the library's
        // InvalidResponseCodeException also carries the response body bytes; the library also
        // wraps IOExceptions from the call in HttpDataSourceException, and this stub lets them
        // through unwrapped.
        if (!r.isSuccessful) {
            r.close()
            throw HttpDataSource.InvalidResponseCodeException(r.code, r.message, responseHeaders)
        }
        val body = r.body ?: throw IOException("Empty response")
        input = body.byteStream()
        return body.contentLength().takeIf { it >= 0 } ?: C.LENGTH_UNSET
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        (input ?: throw IOException("Not opened")).read(buffer, offset, length)
            .let { if (it < 0) C.RESULT_END_OF_INPUT else it }

    override fun close() {
        call?.cancel()
        runCatching { response?.close() }
        input = null
        response = null
    }
}
