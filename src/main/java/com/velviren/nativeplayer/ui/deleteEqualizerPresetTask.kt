/*
 * Suspending passthrough that sends a preset name to Graph.settings for deletion and adds no
 * logic.
 */
package com.velviren.nativeplayer.ui

import com.velviren.nativeplayer.Graph

suspend fun deleteEqualizerPresetTask(name: String) = Graph.settings.deleteEqualizerPreset(name)
