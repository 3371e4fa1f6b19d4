/*
 * One subtitle's text with its start and end times in milliseconds.
 */
package com.velviren.nativeplayer.core

data class SubtitleCue(
    val startMs: Long,
    val endMs: Long,
    val text: String
)
