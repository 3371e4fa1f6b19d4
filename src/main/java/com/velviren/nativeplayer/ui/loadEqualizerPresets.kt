/*
 * Suspending passthrough that returns Graph.settings' equalizer preset records as they are.
 */
package com.velviren.nativeplayer.ui

import com.velviren.nativeplayer.Graph
import com.velviren.nativeplayer.data.model.EqualizerPresetRecord

suspend fun loadEqualizerPresets(): List<EqualizerPresetRecord> = Graph.settings.equalizerPresets()
