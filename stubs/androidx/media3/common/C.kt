/*
 * Stand-in for androidx.media3.common.C: the constants the app and the other stand-ins use, as
 * `const val`s in an object so that `import androidx.media3.common.C.TRACK_TYPE_VIDEO` works.
 */
package androidx.media3.common

object C {
    /** An unknown time or duration (a live stream's duration). */
    const val TIME_UNSET = Long.MIN_VALUE + 1
    /** An unknown length in bytes (a response without Content-Length). */
    const val LENGTH_UNSET = -1L
    /** What DataSource.read returns at the end of the data. */
    const val RESULT_END_OF_INPUT = -1

    const val TRACK_TYPE_UNKNOWN = -1
    const val TRACK_TYPE_AUDIO = 1
    const val TRACK_TYPE_VIDEO = 2
    const val TRACK_TYPE_TEXT = 3

    const val SELECTION_FLAG_DEFAULT = 1
    const val SELECTION_FLAG_FORCED = 2
    const val ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND = 1024
}
