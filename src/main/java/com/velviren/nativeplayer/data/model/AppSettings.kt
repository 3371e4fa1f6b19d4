/*
 * Holds the player's user preferences as an immutable value and converts them to and from a JSON
 * object, storing each field under a key of the same name; most missing keys fall back to the
 * constructor defaults.
 */
package com.velviren.nativeplayer.data.model

import org.json.JSONArray
import org.json.JSONObject

data class AppSettings(
    val theme: ThemeSetting = ThemeSetting.System,
    val amoled: Boolean = false,
    val scanOnLaunch: Boolean = true,
    val resumeLastSession: Boolean = true,
    val equalizerEnabled: Boolean = false,
    val equalizerPreset: String = "Normal",
    val equalizerGains: List<Float> = emptyList(),
    val bassBoost: Float = 0f,
    val trebleBoost: Float = 0f,
    val loudnessGain: Float = 0f,
    val repeatMode: RepeatSetting = RepeatSetting.Off,
) {
    /**
     * Floats are widened to Double so JSONObject's double overload is used rather than its Object
     * one, and enums are stored by name for ThemeSetting.parse and RepeatSetting.parse to read
     * back.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("theme", theme.name)
        .put("amoled", amoled)
        .put("scanOnLaunch", scanOnLaunch)
        .put("resumeLastSession", resumeLastSession)
        .put("equalizerEnabled", equalizerEnabled)
        .put("equalizerPreset", equalizerPreset)
        .put("equalizerGains", JSONArray(equalizerGains))
        .put("bassBoost", bassBoost.toDouble())
        .put("trebleBoost", trebleBoost.toDouble())
        .put("loudnessGain", loudnessGain.toDouble())
        .put("repeatMode", repeatMode.name)

    companion object {
        fun fromJson(json: JSONObject): AppSettings {
            // A missing array yields an empty list, and a non-numeric entry becomes 0 instead of
            // being dropped, so positions stay aligned: [1.5, "x", -2] reads as [1.5, 0.0, -2.0].
            val gains = buildList {
                val array = json.optJSONArray("equalizerGains")
                if (array != null) {
                    for (index in 0 until array.length()) add(array.optDouble(index, 0.0).toFloat())
                }
            }
            return AppSettings(
                theme = ThemeSetting.parse(json.optString("theme")),
                amoled = json.optBoolean("amoled", false),
                scanOnLaunch = json.optBoolean("scanOnLaunch", true),
                resumeLastSession = json.optBoolean("resumeLastSession", true),
                equalizerEnabled = json.optBoolean("equalizerEnabled", false),
                equalizerPreset = json.optString("equalizerPreset", "Normal").ifEmpty { "Normal" },
                equalizerGains = gains,
                bassBoost = json.optDouble("bassBoost", 0.0).toFloat(),
                trebleBoost = json.optDouble("trebleBoost", 0.0).toFloat(),
                loudnessGain = json.optDouble("loudnessGain", 0.0).toFloat(),
                repeatMode = RepeatSetting.parse(json.optString("repeatMode")),
            )
        }
    }
}
