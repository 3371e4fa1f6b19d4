/*
 * Checks the rules under the screens without driving UI: equalizer gain shaping, how
 * EqualizerController applies settings to its effects, AppSettings JSON, backup export and
 * restore, and video sync. deviceEffects reaches the controller's private effect objects by
 * reflection. It gives the equalizer a level range and band frequencies so that later level reads
 * reflect the gains applied. Storage tests build state in the shared Graph stores, act on it, then
 * compare counts and stored values.
 */
package com.velviren.nativeplayer

import android.media.audiofx.AudioEffect
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import com.velviren.nativeplayer.core.EqualizerPresets
import com.velviren.nativeplayer.data.model.AppSettings
import com.velviren.nativeplayer.data.model.RepeatSetting
import com.velviren.nativeplayer.data.model.ThemeSetting
import com.velviren.nativeplayer.data.model.VideoItem
import com.velviren.nativeplayer.playback.EqualizerController
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The effect [controller] holds, given what a device's equalizer reports: Robolectric's shadow has
 * 5 bands but a 0..0 dB range at 0 Hz, so this sets ±15 dB at the five reference frequencies.
 */
internal fun deviceEffects(controller: EqualizerController = Graph.equalizer): Pair<Equalizer, LoudnessEnhancer> {
    // Reads a private field by name and casts it unchecked; a renamed field or a different type
    // fails the test here.
    fun <T> field(name: String) = EqualizerController::class.java.getDeclaredField(name).apply { isAccessible = true }.get(controller) as T
    val eq = field<Equalizer>("equalizer")
    // The level range is written as two shorts in millibels, minimum then maximum, packed into one
    // byte array.
    eq.setParameter(Equalizer.PARAM_LEVEL_RANGE, AudioEffect.concatArrays(AudioEffect.shortToByteArray(-1500), AudioEffect.shortToByteArray(1500)))
    // Centre frequencies are set per band in milliHertz, hence hz times 1000.
    listOf(60, 230, 910, 3_600, 14_000).forEachIndexed { band, hz -> eq.setParameter(intArrayOf(Equalizer.PARAM_CENTER_FREQ, band), intArrayOf(hz * 1000)) }
    return eq to field("loudness")
}

/**
 * Band levels come back in millibels, in band order, so 4 dB reads as 400.
 */
internal fun Equalizer.levels() = (0 until numberOfBands).map { getBandLevel(it.toShort()).toInt() }

@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    private val reference = floatArrayOf(60f, 230f, 910f, 3_600f, 14_000f)

    /**
     * Wraps effectiveGains with a -15..15 dB clamp, using the reference bands unless hz is given.
     */
    private fun gains(preset: String, custom: List<Float> = emptyList(), bass: Float = 0f, treble: Float = 0f, hz: FloatArray = reference) =
        EqualizerPresets.effectiveGains(hz, preset, custom, bass, treble, -15f, 15f).toList()

    @Test
    fun effectiveGainsFollowPresetOrCustomThenShapeAndClamp() {
        assertEquals(listOf(4f, 2f, -1f, 2f, 4f), gains("Rock"))
        // 117.47 Hz is about the geometric mean of 60 and 230 (the square root of 13,800), so
        // Rock's 4 and 2 dB average to 3.
        assertEquals("halfway between 60 and 230 Hz on a log scale", 3f, gains("Rock", hz = floatArrayOf(117.47f))[0], 0.01f)
        assertEquals("any other name takes the custom gains, 0 where missing", listOf(1f, -2f, 0f, 0f, 0f), gains("Custom", listOf(1f, -2f)))
        // A bass of 6 dB gives 6 at 60 Hz, about 2.2 at 230 Hz and nothing from 910 Hz up;
        // rounding to tenths drops float noise.
        assertEquals(listOf(6f, 2.2f, 0f, 0f, 0f), gains("Normal", bass = 6f).map { Math.round(it * 10) / 10f })
        assertEquals(listOf(0f, 0f, 0f, 2f, 6f), gains("Normal", treble = 6f).map { Math.round(it * 10) / 10f })
        // Clamping comes after shaping. 12 + 5 = 17 and 20 + about 1.8 both stop at 15, and -30
        // stops at -15.
        assertEquals(listOf(15f, 15f, -15f, 0f, 0f), gains("Custom", listOf(12f, 20f, -30f), bass = 5f))
    }

    @Test
    fun equalizerControllerAppliesSettingsToTheSessionEffects() {
        val controller = EqualizerController()
        // Before attach there is no effect, so info reports the equalizer as unavailable.
        assertFalse(controller.info(AppSettings()).available)
        controller.attach(4321, AppSettings())
        val (eq, loudness) = deviceEffects(controller)
        // Loudness gain is given in dB and the target gain is read in millibels, so 6 becomes 600.
        controller.apply(AppSettings(equalizerEnabled = true, loudnessGain = 6f))
        assertTrue(eq.enabled && loudness.enabled)
        assertEquals(600f, loudness.targetGain, 0f)
        controller.apply(AppSettings(equalizerEnabled = true, equalizerPreset = "Custom", equalizerGains = listOf(20f, -3.5f), bassBoost = 2f))
        // Band 0 is 20 + 2 clamped to 15 dB. Band 1 is -3.5 plus about 0.73 of bass, near -2.77
        // dB, which reads as -276.
        assertEquals(listOf(1500, -276, 0, 0, 0), eq.levels())
        controller.apply(AppSettings(equalizerEnabled = false, loudnessGain = 6f))
        // Disabling the equalizer turns the loudness effect off too, even though its gain is still
        // 6.
        assertFalse(eq.enabled || loudness.enabled)
        // The range reported after attach is the patched device range, -15..15 dB.
        assertEquals(listOf(-15f, 15f), controller.info(AppSettings()).let { listOf(it.minDb, it.maxDb) })
    }

    @Test
    fun appSettingsJsonRoundTripsAndFillsMissingKeys() {
        val custom = AppSettings(ThemeSetting.Dark, true, false, false, true, "Custom", listOf(1.5f, -2f), 3f, -1f, 4f, RepeatSetting.One)
        // Settings must pass through toJson, string form and fromJson unchanged.
        assertEquals(custom, AppSettings.fromJson(JSONObject(custom.toJson().toString())))
        assertEquals(AppSettings(), AppSettings.fromJson(JSONObject()))
        // An unknown theme and an empty preset fall back to defaults, the non-number x becomes 0,
        // and ALL is read as the All repeat setting.
        val odd = AppSettings.fromJson(JSONObject("""{"theme":"purple","equalizerPreset":"","equalizerGains":[1,"x"],"repeatMode":"ALL"}"""))
        assertEquals(AppSettings(equalizerGains = listOf(1f, 0f), repeatMode = RepeatSetting.All), odd)
    }

    @Test
    fun backupRestoresWhatWasExportedAndRefusesOtherFiles() {
        AppHost.seed()
        // Scanning the seeded media makes songs 1 to 3 known before they are added to a playlist
        // or favorited.
        Graph.scanner.scan {}
        val list = Graph.playlists.createPlaylist("Road")
        Graph.playlists.addSongsToPlaylist(list.id, listOf(2L, 1L))
        Graph.playlists.toggleFavorite(3L)
        Graph.settings.saveSettings(AppSettings(theme = ThemeSetting.Light, bassBoost = 2f))
        Graph.settings.saveEqualizerPreset("Mine", listOf(1f, 2f))
        val json = Graph.backup.exportJson()

        // Each piece of state is undone so that the restore can be seen; the second toggle removes
        // the favorite.
        Graph.playlists.deletePlaylist(list.id)
        Graph.playlists.toggleFavorite(3L)
        Graph.settings.saveSettings(AppSettings())
        Graph.settings.deleteEqualizerPreset("Mine")
        // A backup from another app is refused, and its settings are not applied, as the settings
        // check below confirms.
        assertThrows(IllegalArgumentException::class.java) { Graph.backup.restoreJson("""{"app":"Other","settings":{"amoled":true}}""") }
        assertThrows(Exception::class.java) { Graph.backup.restoreJson("not json") }
        assertEquals(AppSettings(), Graph.settings.settings())

        // Renaming Night Drive's file in the backup leaves it unmatched. Morning Light and
        // favorite 3 match, Night Drive is missing, so Road comes back with one song.
        val result = Graph.backup.restoreJson(json.replace("Night Drive.mp3", "Gone.mp3"))
        assertEquals(listOf(1, 1, 2, 1), listOf(result.playlistsRestored, result.favoritesRestored, result.songsMatched, result.songsMissing))
        val road = Graph.playlists.playlists().single()
        assertEquals("Road", road.name)
        assertEquals(listOf("Morning Light"), Graph.playlists.playlistSongs(road.id).map { it.title })
        assertEquals(setOf(3L), Graph.playlists.favoriteIds())
        assertEquals(AppSettings(theme = ThemeSetting.Light, bassBoost = 2f), Graph.settings.settings())
        assertEquals(listOf(1f, 2f), Graph.settings.equalizerPresets().single().gains)
    }

    @Test
    fun syncVideosKeepsResumePointsAndDropsVanishedVideos() {
        fun video(id: Long, title: String) = VideoItem(id, title, "/v/$title.mp4", "content://media/$id", 1000, 1, id, "Movies", 0, 0, 0)
        Graph.videos.syncVideos(listOf(video(11, "Beach Trip"), video(12, "Concert")))
        Graph.videos.updateVideoPosition(11, 4_000)
        // Video 11 keeps its resume point across a title change (updated), 13 is added, 12 is
        // removed, and id 0 is counted in none of the three.
        val result = Graph.videos.syncVideos(listOf(video(11, "Beach Day"), video(13, "Party"), video(0, "Broken")))
        assertEquals(listOf(1, 1, 1), listOf(result.added, result.updated, result.removed))
        // The store then lists 13 before 11, with 13 at 0 ms and 11 still at 4,000 ms.
        assertEquals(listOf(13L to 0L, 11L to 4_000L), Graph.videos.videos.map { it.id to it.lastPositionMs })
        assertEquals("Beach Day", Graph.videos.videos.last().title)
    }
}
