/*
 * Stand-in for androidx.media3.common.PlaybackException: the error a player reports through
 * Player.Listener.onPlayerError, with the numeric error code and the underlying cause (for HTTP
 * failures an HttpDataSource.InvalidResponseCodeException).
 */
package androidx.media3.common

class PlaybackException(message: String?, cause: Throwable?, @JvmField val errorCode: Int) :
    Exception(message, cause) {

    companion object {
        const val ERROR_CODE_UNSPECIFIED = 1000
        const val ERROR_CODE_BEHIND_LIVE_WINDOW = 1002
        const val ERROR_CODE_TIMEOUT = 1003
        const val ERROR_CODE_IO_UNSPECIFIED = 2000
        const val ERROR_CODE_IO_NETWORK_CONNECTION_FAILED = 2001
        const val ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT = 2002
        const val ERROR_CODE_IO_BAD_HTTP_STATUS = 2004
        const val ERROR_CODE_IO_FILE_NOT_FOUND = 2005
        const val ERROR_CODE_IO_NO_PERMISSION = 2006
        const val ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED = 2007
        const val ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE = 2008
        const val ERROR_CODE_PARSING_CONTAINER_MALFORMED = 3001
        const val ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED = 3003
    }
}
