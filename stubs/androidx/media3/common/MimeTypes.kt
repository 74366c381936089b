/*
 * Stand-in for androidx.media3.common.MimeTypes: the caption MIME types Captions.kt compares, plus
 * the sample MIME types the stand-in player reports for the streams it inspects.
 */
package androidx.media3.common

object MimeTypes {
    const val APPLICATION_CEA608 = "application/cea-608"
    const val APPLICATION_CEA708 = "application/cea-708"
    const val APPLICATION_MP4CEA608 = "application/x-mp4-cea-608"
    const val APPLICATION_DVBSUBS = "application/dvbsubs"
    const val APPLICATION_TX3G = "application/x-quicktime-tx3g"
    const val TEXT_VTT = "text/vtt"

    const val VIDEO_H264 = "video/avc"
    const val VIDEO_H265 = "video/hevc"
    const val VIDEO_MPEG2 = "video/mpeg2"
    const val VIDEO_AV1 = "video/av01"
    const val VIDEO_VP9 = "video/x-vnd.on2.vp9"

    const val AUDIO_AAC = "audio/mp4a-latm"
    const val AUDIO_AC3 = "audio/ac3"
    const val AUDIO_E_AC3 = "audio/eac3"
    const val AUDIO_MPEG = "audio/mpeg"
    const val AUDIO_OPUS = "audio/opus"

    /** Track type of a sample MIME type: video/..., audio/..., or a caption/subtitle type. */
    fun getTrackType(mimeType: String?): Int = when {
        mimeType == null -> C.TRACK_TYPE_UNKNOWN
        mimeType.startsWith("video/") -> C.TRACK_TYPE_VIDEO
        mimeType.startsWith("audio/") -> C.TRACK_TYPE_AUDIO
        mimeType.startsWith("text/") || mimeType == APPLICATION_CEA608 || mimeType == APPLICATION_CEA708 ||
            mimeType == APPLICATION_MP4CEA608 || mimeType == APPLICATION_DVBSUBS ||
            mimeType == APPLICATION_TX3G || mimeType == "application/x-mp4-vtt" -> C.TRACK_TYPE_TEXT
        else -> C.TRACK_TYPE_UNKNOWN
    }
}
