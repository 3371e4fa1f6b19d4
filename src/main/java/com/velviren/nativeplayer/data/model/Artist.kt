package com.velviren.nativeplayer.data.model

import android.provider.MediaStore

/**
 * id may be null, while key is a non-null String on every instance.
 */
data class Artist(
    val key: String,
    val id: Long?,
    val name: String,
    val songCount: Int,
    val albumCount: Int,
    val sample: Song,
) {
    // Blank or placeholder names fall back to a label; otherwise the name is returned as stored.
    val displayName: String
        get() = if (name.trim().isEmpty() || name.trim() == MediaStore.UNKNOWN_STRING) "Unknown artist" else name
}
