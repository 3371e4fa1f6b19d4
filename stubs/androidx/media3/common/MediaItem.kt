// Stand-in for androidx.media3 (androidx.media3.common.MediaItem), which is not served here.
// Part of a plain player engine that decodes nothing.
package androidx.media3.common

import android.net.Uri

/** One entry of a player's queue: an id, where the media is, and its metadata. */
class MediaItem private constructor(
    val mediaId: String,
    /** Where to read the media from; null when the item was built without a URI. */
    val localConfiguration: LocalConfiguration?,
    val mediaMetadata: MediaMetadata,
) {
    /** The location of the media. */
    class LocalConfiguration internal constructor(val uri: Uri) {
        override fun equals(other: Any?): Boolean = other is LocalConfiguration && other.uri == uri

        override fun hashCode(): Int = uri.hashCode()

        override fun toString(): String = "LocalConfiguration(uri=$uri)"
    }

    class Builder() {
        private var mediaId: String? = null
        private var uri: Uri? = null
        private var mediaMetadata: MediaMetadata = MediaMetadata.EMPTY

        fun setMediaId(mediaId: String?): Builder = apply { this.mediaId = mediaId }
        fun setUri(uri: Uri?): Builder = apply { this.uri = uri }
        fun setUri(uri: String?): Builder = apply { this.uri = uri?.let(Uri::parse) }
        fun setMediaMetadata(mediaMetadata: MediaMetadata): Builder = apply { this.mediaMetadata = mediaMetadata }

        fun build(): MediaItem = MediaItem(
            mediaId ?: DEFAULT_MEDIA_ID,
            uri?.let { LocalConfiguration(it) },
            mediaMetadata,
        )
    }

    override fun equals(other: Any?): Boolean =
        other is MediaItem &&
            other.mediaId == mediaId &&
            other.localConfiguration == localConfiguration &&
            other.mediaMetadata == mediaMetadata

    override fun hashCode(): Int =
        (mediaId.hashCode() * 31 + (localConfiguration?.hashCode() ?: 0)) * 31 + mediaMetadata.hashCode()

    override fun toString(): String = "MediaItem(mediaId=$mediaId, uri=${localConfiguration?.uri})"

    companion object {
        const val DEFAULT_MEDIA_ID: String = ""

        @JvmField
        val EMPTY: MediaItem = Builder().build()

        @JvmStatic
        fun fromUri(uri: String): MediaItem = Builder().setUri(uri).build()
    }
}
