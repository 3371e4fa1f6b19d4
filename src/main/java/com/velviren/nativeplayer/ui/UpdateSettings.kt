/*
 * Saves the new settings and applies them to the equalizer on the IO dispatcher, then refreshes
 * playback's equalizer once both steps finish.
 */
package com.velviren.nativeplayer.ui

import com.velviren.nativeplayer.Graph
import com.velviren.nativeplayer.data.model.AppSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updateSettings(next: AppSettings) {
    withContext(Dispatchers.IO) {
        Graph.settings.saveSettings(next)
        Graph.equalizer.apply(next)
    }
    Graph.playback.refreshEqualizer(next)
}
