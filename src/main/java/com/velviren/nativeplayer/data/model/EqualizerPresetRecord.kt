/*
 * Pairs a named equalizer preset with its list of band gains.
 */
package com.velviren.nativeplayer.data.model

data class EqualizerPresetRecord(
    val name: String,
    val gains: List<Float>,
)
