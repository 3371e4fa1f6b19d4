package com.velviren.nativeplayer.core

/**
 * One timed line of synced lyrics; timeMs is in milliseconds from the start of the song.
 */
data class LyricLine(
    val timeMs: Long,
    val text: String
)
