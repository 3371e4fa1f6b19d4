// Stand-in for androidx.media3 (androidx.media3.common.AudioAttributes), which is not served here.
// Part of a plain player engine that decodes nothing: the attributes are only carried along.
package androidx.media3.common

/** How the player's audio is meant to be used. */
class AudioAttributes private constructor(
    val usage: Int,
    val contentType: Int,
) {
    class Builder {
        private var usage = C.USAGE_MEDIA
        private var contentType = C.AUDIO_CONTENT_TYPE_UNKNOWN

        fun setUsage(usage: Int): Builder = apply { this.usage = usage }
        fun setContentType(contentType: Int): Builder = apply { this.contentType = contentType }
        fun build(): AudioAttributes = AudioAttributes(usage, contentType)
    }

    override fun equals(other: Any?): Boolean =
        other is AudioAttributes && other.usage == usage && other.contentType == contentType

    override fun hashCode(): Int = 31 * usage + contentType

    override fun toString(): String = "AudioAttributes(usage=$usage, contentType=$contentType)"
}
