/*
 * Attaches equalizer and loudness effects to one audio session, then turns settings into per-band
 * gains and a loudness target. `attach` makes the effects for a new session and ends in `apply`,
 * which pushes the settings to the effects. `info` reads the device's band layout and reports each
 * band's gain for the UI. `sessionId` records the session the effects belong to, and `release`
 * resets it to unset. `attach`, `apply` and `release` are synchronized on the controller.
 */
package com.velviren.nativeplayer.playback

import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import androidx.media3.common.C
import com.velviren.nativeplayer.core.EqualizerPresets
import com.velviren.nativeplayer.data.model.AppSettings

/**
 * Wraps the platform [Equalizer] and [LoudnessEnhancer] audio effects, attached to the player's
 * audio session and driven by [AppSettings] (equalizer enabled, preset, per-band gains,
 * bass/treble boost, loudness gain).
 *
 * If the effects can't be created the controller stays inert and reports itself unavailable.
 */
class EqualizerController {

    /**
     * The center frequency comes from `getCenterFreq` in milliHertz, so it is divided by 1000.
     */
    data class Band(val index: Int, val centerFrequencyHz: Float, val gainDb: Float)

    data class Info(
        val available: Boolean,
        val bands: List<Band>,
        val minDb: Float,
        val maxDb: Float,
        val message: String? = null,
    )

    private var equalizer: Equalizer? = null
    private var loudness: LoudnessEnhancer? = null
    /**
     * Unset means no effects exist, so the next `attach` with a real id builds new ones.
     */
    private var sessionId: Int = C.AUDIO_SESSION_ID_UNSET
    private var lastError: String? = null
    private var lastApplied: AppSettings? = null

    val isAvailable: Boolean get() = equalizer != null

    @Synchronized
    fun attach(audioSessionId: Int, settings: AppSettings) {
        // An unset id or the current session keeps the existing effects and only reapplies the
        // settings.
        if (audioSessionId == C.AUDIO_SESSION_ID_UNSET || audioSessionId == sessionId) {
            apply(settings); return
        }
        // Frees the old session's effects before the new id is stored.
        release()
        sessionId = audioSessionId
        try {
            // Both effects start disabled; the `apply` call below enables them according to the
            // settings.
            equalizer = Equalizer(0, audioSessionId).apply { setEnabled(false) }
            loudness = LoudnessEnhancer(audioSessionId).apply { setEnabled(false) }
            lastError = null
        } catch (e: Exception) {
            lastError = "The equalizer is not available on this device."
            // `release` also resets `sessionId`, so a later `attach` with the same id tries to
            // create the effects again.
            release()
        }
        apply(settings)
    }

    fun info(settings: AppSettings): Info {
        val eq = equalizer
        if (eq == null) {
            // `+` binds tighter than `?:`, so the joined two-part text is used only when there is
            // no `lastError`.
            val message = lastError ?: "Play a song first, then reopen the equalizer." +
                " Some devices do not expose audio effects at all."
            return Info(false, emptyList(), -12f, 12f, message)
        }
        return try {
            val count = eq.numberOfBands.toInt()
            val range = eq.bandLevelRange
            // The band level range is in millibels; for example, -1500 becomes -15 dB.
            val minDb = range[0] / 100f
            val maxDb = range[1] / 100f
            val effective = currentGains(settings)
            val bands = (0 until count).map { index ->
                Band(index, eq.getCenterFreq(index.toShort()) / 1000f, effective.getOrElse(index) { 0f })
            }
            Info(true, bands, minDb, maxDb, null)
        } catch (e: Exception) {
            Info(false, emptyList(), -12f, 12f, e.message)
        }
    }

    /** The effective per-band gains for [settings], straight from [EqualizerPresets]. */
    private fun currentGains(settings: AppSettings): FloatArray {
        val eq = equalizer ?: return FloatArray(0)
        val count = eq.numberOfBands.toInt()
        val range = eq.bandLevelRange
        val frequencies = FloatArray(count) { index -> eq.getCenterFreq(index.toShort()) / 1000f }
        return EqualizerPresets.effectiveGains(
            frequencies = frequencies,
            preset = settings.equalizerPreset,
            custom = settings.equalizerGains,
            bassBoost = settings.bassBoost,
            trebleBoost = settings.trebleBoost,
            minDb = range[0] / 100f,
            maxDb = range[1] / 100f,
        )
    }

    @Synchronized
    fun apply(settings: AppSettings) {
        lastApplied = settings
        val eq = equalizer ?: return
        try {
            eq.setEnabled(settings.equalizerEnabled)
            val gains = currentGains(settings)
            if (gains.isNotEmpty()) {
                // Writes only bands that exist both in the gains and on the device.
                val limit = minOf(gains.size, eq.numberOfBands.toInt())
                for (band in 0 until limit) {
                    // dB to millibels, truncated; for example, 3.57 dB becomes 357.
                    eq.setBandLevel(band.toShort(), (gains[band] * 100f).toInt().toShort())
                }
            }
            // Loudness gain is expressed in millibels.
            loudness?.let { enhancer ->
                val loudnessGain = settings.loudnessGain
                // A gain of 2.5 with the equalizer on enables the enhancer at a target of 250;
                // zero or a negative gain turns it off.
                enhancer.setEnabled(settings.equalizerEnabled && loudnessGain > 0f)
                if (settings.equalizerEnabled && loudnessGain > 0f) {
                    enhancer.setTargetGain((loudnessGain * 100f).toInt())
                }
            }
        } catch (e: Exception) {
            // Any failure leaves the effects switched off.
            disableEffects()
        }
    }

    private fun disableEffects() {
        // Each effect has its own try, so a failure on one still lets the other be disabled.
        try { equalizer?.setEnabled(false) } catch (_: Exception) {}
        try { loudness?.setEnabled(false) } catch (_: Exception) {}
    }

    @Synchronized
    fun release() {
        try { equalizer?.release() } catch (_: Exception) {}
        try { loudness?.release() } catch (_: Exception) {}
        // Clearing the fields makes `isAvailable` false and turns `apply` into a no-op until the
        // next `attach`.
        equalizer = null
        loudness = null
        sessionId = C.AUDIO_SESSION_ID_UNSET
    }
}
