/*
 * Holds a playlist's id, name, song count, and creation and update times.
 */
package com.velviren.nativeplayer.data.model

data class Playlist(
    val id: Long,
    val name: String,
    val songCount: Int,
    val createdAt: Long,
    val updatedAt: Long,
)
