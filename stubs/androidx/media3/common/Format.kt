/*
 * Stand-in for androidx.media3.common.Format: an immutable description of one track. It carries
 * the fields the app reads (captions: mime, codecs, language, label, accessibility channel, role
 * and selection flags; stream summary: height, frame rate, channel count) and the width the
 * player view uses for its aspect ratio. Unknown numbers are NO_VALUE (-1).
 */
package androidx.media3.common

class Format private constructor(b: Builder) {
    @JvmField val sampleMimeType: String? = b.sampleMimeType
    @JvmField val codecs: String? = b.codecs
    @JvmField val language: String? = b.language
    @JvmField val label: String? = b.label
    @JvmField val accessibilityChannel: Int = b.accessibilityChannel
    @JvmField val roleFlags: Int = b.roleFlags
    @JvmField val selectionFlags: Int = b.selectionFlags
    @JvmField val width: Int = b.width
    @JvmField val height: Int = b.height
    @JvmField val frameRate: Float = b.frameRate
    @JvmField val channelCount: Int = b.channelCount

    class Builder {
        internal var sampleMimeType: String? = null
        internal var codecs: String? = null
        internal var language: String? = null
        internal var label: String? = null
        internal var accessibilityChannel = NO_VALUE
        internal var roleFlags = 0
        internal var selectionFlags = 0
        internal var width = NO_VALUE
        internal var height = NO_VALUE
        internal var frameRate = NO_VALUE.toFloat()
        internal var channelCount = NO_VALUE

        fun setSampleMimeType(value: String?) = apply { sampleMimeType = value }
        fun setCodecs(value: String?) = apply { codecs = value }
        fun setLanguage(value: String?) = apply { language = value }
        fun setLabel(value: String?) = apply { label = value }
        fun setAccessibilityChannel(value: Int) = apply { accessibilityChannel = value }
        fun setSelectionFlags(value: Int) = apply { selectionFlags = value }
        fun setWidth(value: Int) = apply { width = value }
        fun setHeight(value: Int) = apply { height = value }
        fun setFrameRate(value: Float) = apply { frameRate = value }
        fun setChannelCount(value: Int) = apply { channelCount = value }
        fun build() = Format(this)
    }

    override fun toString() = "Format($sampleMimeType, $codecs, lang=$language, label=$label, " +
        "${width}x$height@$frameRate, channels=$channelCount, cc=$accessibilityChannel)"

    companion object {
        const val NO_VALUE = -1
    }
}
