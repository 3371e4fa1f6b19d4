/*
 * Saves the current equalizer band gains under a trimmed name, then reloads the preset list into
 * state and posts a confirmation.
 */
package com.velviren.nativeplayer.ui

import com.velviren.nativeplayer.Graph
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun JPlayerViewModel.saveEqualizerPreset(name: String) {
    val trimmed = name.trim()
    // Blank or whitespace-only names save nothing.
    if (trimmed.isEmpty()) return
    val gains = Graph.equalizer.info(_settings.value).bands.map { it.gainDb }
    withContext(Dispatchers.IO) {
        Graph.settings.saveEqualizerPreset(trimmed, gains)
    }
    _eqPresets.value = withContext(Dispatchers.IO) {
        Graph.settings.equalizerPresets()
    }
    _messages.tryEmit("Preset \"$trimmed\" saved")
}
