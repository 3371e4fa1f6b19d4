/*
 * Holds one album's grouping data with a sample song; displayArtist trims the artist and swaps
 * blank or MediaStore-unknown values for a label.
 */
package com.velviren.nativeplayer.data.model

import android.provider.MediaStore

data class Album(
    val key: String,
    val id: Long?,
    val title: String,
    val artist: String,
    val songCount: Int,
    val year: Int,
    val sample: Song,
) {
    val displayArtist: String
        get() = artist.trim().takeUnless { it.isEmpty() || it == MediaStore.UNKNOWN_STRING } ?: "Unknown artist"
}
