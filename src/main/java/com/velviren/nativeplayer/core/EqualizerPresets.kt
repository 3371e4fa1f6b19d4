package com.velviren.nativeplayer.core

import kotlin.math.ln

/**
 * Built-in equalizer curves and the per-band gains the player applies. Curves are given in dB at
 * five reference frequencies and interpolated on a log-frequency scale onto the device's bands.
 */
object EqualizerPresets {
    private val referenceHz = floatArrayOf(60f, 230f, 910f, 3_600f, 14_000f)

    val builtIn: Map<String, List<Float>> = linkedMapOf(
        "Normal" to listOf(0f, 0f, 0f, 0f, 0f),
        "Pop" to listOf(-1f, 2f, 4f, 2f, -1f),
        "Rock" to listOf(4f, 2f, -1f, 2f, 4f),
        "Jazz" to listOf(3f, 1f, -1f, 1f, 3f),
        "Classical" to listOf(4f, 2f, 0f, 2f, 3f),
        "Vocal" to listOf(-2f, 0f, 4f, 3f, 0f),
    )

    val builtInNames: List<String> = builtIn.keys.toList()

    /**
     * Gains in dB for bands centred at [frequencies] (Hz): the built-in curve named [preset], or
     * [custom] band by band for any other name, plus [bassBoost] fading out above 60 Hz and
     * [trebleBoost] fading in above 2 kHz, clamped to [minDb]..[maxDb].
     */
    fun effectiveGains(
        frequencies: FloatArray,
        preset: String,
        custom: List<Float>,
        bassBoost: Float,
        trebleBoost: Float,
        minDb: Float,
        maxDb: Float,
    ): FloatArray {
        val curve = builtIn[preset]
        return FloatArray(frequencies.size) { index ->
            val hz = frequencies[index]
            val base = if (curve != null) interpolate(curve, hz) else custom.getOrElse(index) { 0f }
            val gain = base + bassBoost * weight(hz, from = 500f, to = 60f) + trebleBoost * weight(hz, from = 2_000f, to = 12_000f)
            gain.coerceIn(minDb, maxDb)
        }
    }

    /** 0 at [from], rising to 1 at [to] and beyond, on a log-frequency scale. */
    private fun weight(hz: Float, from: Float, to: Float): Float {
        if (hz <= 0f) return 0f
        val position = (ln(hz) - ln(from)) / (ln(to) - ln(from))
        return position.coerceIn(0f, 1f)
    }

    private fun interpolate(curve: List<Float>, hz: Float): Float {
        if (hz <= referenceHz.first()) return curve.first()
        if (hz >= referenceHz.last()) return curve.last()
        val upper = referenceHz.indexOfFirst { it >= hz }
        val lower = upper - 1
        val t = (ln(hz) - ln(referenceHz[lower])) / (ln(referenceHz[upper]) - ln(referenceHz[lower]))
        return curve[lower] + (curve[upper] - curve[lower]) * t
    }
}
