/*
 * Holds one audio track's metadata and derives display text, grouping keys and playback locations
 * from it; a blank or MediaStore-unknown artist or album falls back to placeholder text.
 */
package com.velviren.nativeplayer.data.model

import android.provider.MediaStore

data class Song(
    val id: Long,
    val title: String,
    val artist: String,
    val artistId: Long?,
    val album: String,
    val albumId: Long?,
    val genre: String?,
    val durationMs: Long,
    val sizeBytes: Long,
    val dateAdded: Long,
    val dateModified: Long,
    val path: String,
    val uri: String,
    val relativePath: String,
    val fileName: String,
    val track: Int,
    val year: Int,
) {
    val displayArtist: String get() = if (hasArtist) artist.trim() else "Unknown artist"
    val displayAlbum: String get() = if (hasAlbum) album.trim() else "Unknown album"
    val displayGenre: String get() = genre?.takeIf { it.isNotBlank() } ?: "Unknown genre"
    val hasArtist: Boolean get() = artist.trim().isNotEmpty() && artist.trim() != MediaStore.UNKNOWN_STRING
    val hasAlbum: Boolean get() = album.trim().isNotEmpty() && album.trim() != MediaStore.UNKNOWN_STRING
    /**
     * Positive album ids key by id; otherwise the key is the lowercased name, e.g. "name:abbey
     * road".
     */
    val albumKey: String get() = albumId?.takeIf { it > 0 }?.toString() ?: "name:${album.lowercase()}"
    val playbackSource: String get() = path.ifEmpty { uri }
    /**
     * A content URI is used first, then the path as a file URI, else the raw uri.
     */
    val playbackUri: String
        get() = when {
            uri.startsWith("content://") -> uri
            path.isNotEmpty() -> "file://$path"
            else -> uri
        }
    val extension: String
        get() {
            // "song.MP3" gives "mp3"; no dot or a trailing dot gives an empty string.
            val dot = fileName.lastIndexOf('.')
            return if (dot >= 0 && dot != fileName.lastIndex) fileName.substring(dot + 1).lowercase() else ""
        }
    /**
     * "Music/Rock/" gives "Rock"; a blank relative path gives the placeholder.
     */
    val folderName: String
        get() = relativePath.trimEnd('/').split('/').lastOrNull()?.takeIf { it.isNotBlank() } ?: "Device storage"
    val isFavoriteCandidate: Boolean get() = durationMs > 0

}
