// Stand-in for androidx.media3 (androidx.media3.common.MediaMetadata), which is not served here.
// Part of a plain player engine that decodes nothing: metadata is only carried along.
package androidx.media3.common

import android.net.Uri

/** Descriptive data of a media item (title, artist, album, artwork). */
class MediaMetadata private constructor(
    val title: CharSequence?,
    val artist: CharSequence?,
    val albumTitle: CharSequence?,
    val artworkUri: Uri?,
    val isPlayable: Boolean?,
) {
    /**
     * This builder keeps only title, artist, album title, artwork Uri and playability, unlike the
     * media3 builder, which also has setters for many other fields, such as track number or genre.
     */
    class Builder {
        private var title: CharSequence? = null
        private var artist: CharSequence? = null
        private var albumTitle: CharSequence? = null
        private var artworkUri: Uri? = null
        private var isPlayable: Boolean? = null

        fun setTitle(title: CharSequence?): Builder = apply { this.title = title }
        fun setArtist(artist: CharSequence?): Builder = apply { this.artist = artist }
        fun setAlbumTitle(albumTitle: CharSequence?): Builder = apply { this.albumTitle = albumTitle }
        fun setArtworkUri(artworkUri: Uri?): Builder = apply { this.artworkUri = artworkUri }
        fun setIsPlayable(isPlayable: Boolean?): Builder = apply { this.isPlayable = isPlayable }
        fun build(): MediaMetadata = MediaMetadata(title, artist, albumTitle, artworkUri, isPlayable)
    }

    override fun equals(other: Any?): Boolean =
        other is MediaMetadata &&
            other.title?.toString() == title?.toString() &&
            other.artist?.toString() == artist?.toString() &&
            other.albumTitle?.toString() == albumTitle?.toString() &&
            other.artworkUri == artworkUri &&
            other.isPlayable == isPlayable

    override fun hashCode(): Int =
        listOf(title?.toString(), artist?.toString(), albumTitle?.toString(), artworkUri, isPlayable).hashCode()

    override fun toString(): String =
        "MediaMetadata(title=$title, artist=$artist, albumTitle=$albumTitle, artworkUri=$artworkUri, isPlayable=$isPlayable)"

    companion object {
        @JvmField
        val EMPTY: MediaMetadata = Builder().build()
    }
}
