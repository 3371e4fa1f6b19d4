/*
 * Names one genre and how many songs it has.
 */
package com.velviren.nativeplayer.data.model

data class Genre(
    val name: String,
    val songCount: Int,
)
