/*
 * Stand-in for androidx.media3.datasource.DefaultDataSource: opens file: (and scheme-less) paths
 * and content: URIs directly, and http(s) through the given HTTP factory, or, without one,
 * through java.net.HttpURLConnection (8 s connect/read timeouts, redirects followed).
 */
package androidx.media3.datasource

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class DefaultDataSource private constructor(
    private val context: Context,
    private val http: DataSource.Factory?
) : DataSource {
    private var delegate: DataSource? = null

    class Factory @JvmOverloads constructor(
        context: Context,
        private val upstream: DataSource.Factory? = null
    ) : DataSource.Factory {
        private val context = context.applicationContext ?: context
        override fun createDataSource(): DataSource = DefaultDataSource(context, upstream)
    }

    override fun open(uri: Uri): Long {
        // Any other scheme, including asset: and data:, fails here with an IOException, while the
        // library's DefaultDataSource has its own sources for asset:, data:, rtmp: and udp: and
        // hands unknown schemes to its base HTTP source.
        val source = when (uri.scheme?.lowercase()) {
            "http", "https" -> http?.createDataSource() ?: UrlConnectionSource()
            null, "", "file", "content", "android.resource" -> LocalSource(context)
            else -> throw IOException("Unsupported URI scheme: ${uri.scheme}")
        }
        delegate = source
        return source.open(uri)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int) =
        delegate?.read(buffer, offset, length) ?: throw IOException("Not opened")

    override val responseHeaders: Map<String, List<String>>
        get() = delegate?.responseHeaders.orEmpty()

    override fun close() {
        delegate?.close()
    }
}

/** Files and content URIs; the length comes from the file or the asset descriptor. */
private class LocalSource(private val context: Context) : DataSource {
    @Volatile private var input: InputStream? = null

    override fun open(uri: Uri): Long {
        if (uri.scheme == "content" || uri.scheme == "android.resource") {
            val descriptor = context.contentResolver.openAssetFileDescriptor(uri, "r")
                ?: throw java.io.FileNotFoundException("No content at $uri")
            input = descriptor.createInputStream()
            return descriptor.length.takeIf { it >= 0 } ?: C.LENGTH_UNSET
        }
        val file = File(uri.path ?: throw java.io.FileNotFoundException(uri.toString()))
        input = file.inputStream()
        return file.length()
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        (input ?: throw IOException("Not opened")).read(buffer, offset, length)
            .let { if (it < 0) C.RESULT_END_OF_INPUT else it }

    override val responseHeaders: Map<String, List<String>> get() = emptyMap()

    override fun close() {
        runCatching { input?.close() }
        input = null
    }
}

/** http(s) without an OkHttp factory. */
private class UrlConnectionSource : HttpDataSource {
    @Volatile private var connection: HttpURLConnection? = null
    @Volatile private var input: InputStream? = null
    override var responseHeaders: Map<String, List<String>> = emptyMap()
        private set

    override fun open(uri: Uri): Long {
        val c = URL(uri.toString()).openConnection() as HttpURLConnection
        connection = c
        c.connectTimeout = 8_000
        c.readTimeout = 8_000
        c.instanceFollowRedirects = true
        // Connection failures come out as plain IOExceptions, and a non-2xx code as an
        // InvalidResponseCodeException without the response body; the library's
        // DefaultHttpDataSource wraps I/O failures in HttpDataSourceException and keeps the error
        // body.
        val code = c.responseCode
        responseHeaders = c.headerFields.filterKeys(java.util.Objects::nonNull) // the status line has a null key
        if (code !in 200..299) {
            runCatching { c.errorStream?.close() }
            c.disconnect()
            throw HttpDataSource.InvalidResponseCodeException(code, c.responseMessage, responseHeaders)
        }
        input = c.inputStream
        return c.contentLengthLong.takeIf { it >= 0 } ?: C.LENGTH_UNSET
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        (input ?: throw IOException("Not opened")).read(buffer, offset, length)
            .let { if (it < 0) C.RESULT_END_OF_INPUT else it }

    override fun close() {
        runCatching { input?.close() }
        connection?.disconnect()
        input = null
        connection = null
    }
}
