/*
 * Stand-in for androidx.media3.datasource.HttpDataSource: a DataSource over HTTP, and the
 * exception it throws for a non-2xx response, whose responseCode RecoveryListener inspects.
 */
package androidx.media3.datasource

import java.io.IOException

interface HttpDataSource : DataSource {
    class InvalidResponseCodeException(
        @JvmField val responseCode: Int,
        @JvmField val responseMessage: String?,
        @JvmField val headerFields: Map<String, List<String>> = emptyMap()
    ) : IOException("Response code: $responseCode" + (responseMessage?.let { " $it" } ?: ""))
}
