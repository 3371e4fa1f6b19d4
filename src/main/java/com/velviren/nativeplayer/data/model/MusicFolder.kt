/*
 * Holds a folder path, its leaf name and song count; an empty path shows as device storage.
 */
package com.velviren.nativeplayer.data.model

data class MusicFolder(
    val path: String,
    val name: String,
    val songCount: Int,
) {
    val displayName: String get() = if (path.isEmpty()) "Device storage" else name

    companion object {
        fun fromPath(path: String, songCount: Int): MusicFolder {
            // "Music/Rock/" yields the leaf "Rock", because empty segments are dropped.
            val leaf = path.split('/').filter { it.isNotEmpty() }.lastOrNull() ?: "Device storage"
            return MusicFolder(path = path, name = leaf, songCount = songCount)
        }
    }
}
