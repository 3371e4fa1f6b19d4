package com.velviren.nativeplayer.data.model

/** A video on the device, addressed by a content uri or a file path. */
data class VideoItem(
    val id: Long,
    val title: String,
    val path: String,
    val uri: String,
    val durationMs: Long,
    val sizeBytes: Long,
    val dateAdded: Long,
    val bucket: String,
    val width: Int,
    val height: Int,
    val lastPositionMs: Long,
) {
    /**
     * Content uris are used as they are; otherwise a non-empty path is turned into a file uri, and
     * failing both the raw uri is returned.
     */
    val playbackUri: String
        get() = when {
            uri.startsWith("content://") -> uri
            path.isNotEmpty() -> "file://$path"
            else -> uri
        }

    val displayBucket: String get() = bucket.ifBlank { "Videos" }
}
