/*
 * Shows the equalizer settings screen. It collects the view model's settings and saved-preset
 * flows as Compose state and asks Graph.equalizer for band info whenever settings change. Each
 * control sends its change to a view model method and keeps no copy of its own, so the screen
 * redraws only when the settings flow emits. Presets, band sliders, bass, treble, loudness and the
 * buttons appear only while that info reports effects as available. A local flag opens the save
 * dialog.
 */
package com.velviren.nativeplayer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velviren.nativeplayer.Graph
import com.velviren.nativeplayer.core.EqualizerPresets
import com.velviren.nativeplayer.ui.JPlayerViewModel
import com.velviren.nativeplayer.ui.theme.LocalPalette

import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EqualizerScreen(viewModel: JPlayerViewModel, onBack: () -> Unit) {
    val palette = LocalPalette.current
    val settings by viewModel.settings.collectAsState()
    val saved by viewModel.equalizerPresets.collectAsState()
    // Keyed on settings, so info is recomputed each time a new settings value arrives. Without the
    // key, band gains and availability would stay as first read.
    val info = remember(settings) { Graph.equalizer.info(settings) }
    // Plain remember, so this flag does not survive a configuration change that recreates the
    // activity.
    var showSave by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Equalizer") },
                navigationIcon = { IconButton(onClick = onBack) { AppIcon(AppIcons.Back, "Back") } },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState())) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Enable equalizer", style = MaterialTheme.typography.titleSmall)
                    // When info.message is null, a fixed hint takes its place.
                    Text(
                        if (info.available) "Applied live to Android audio output" else (info.message ?: "Play a song first to activate the effects"),
                        color = palette.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Disabled while effects are unavailable, so equalizerEnabled cannot be switched
                // from here in that state.
                Switch(
                    checked = settings.equalizerEnabled,
                    onCheckedChange = { viewModel.setEqualizerEnabled(it) },
                    enabled = info.available,
                )
            }

            if (!info.available) {
                Text(
                    "Not every device exposes Android audio effects; JPlayer never shows fake sliders.",
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = palette.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                LazyRow(
                    contentPadding = PaddingValues(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A built-in chip shows as selected only if both the stored preset name and
                    // the stored gains match it. After applying a preset and then moving any band
                    // slider, the gains differ and the chip turns off even though the name stays
                    // the same.
                    items(EqualizerPresets.builtInNames) { preset ->
                        FilterChip(
                            selected = settings.equalizerPreset == preset && settings.equalizerGains == EqualizerPresets.builtIn[preset],
                            onClick = { viewModel.applyEqualizerPreset(preset) },
                            label = { Text(preset) },
                        )
                    }
                    // Saved presets never show as selected; tapping one sends its name to the same
                    // applyEqualizerPreset call the built-ins use.
                    items(saved) { preset ->
                        InputChip(selected = false, onClick = { viewModel.applyEqualizerPreset(preset.name) }, label = { Text(preset.name) })
                    }
                }

                // One label row and slider is drawn for each band that info reports for the
                // device.
                info.bands.forEach { band ->
                    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                        Row {
                            Text("${band.centerFrequencyHz.toInt()} Hz", color = palette.textSecondary, style = MaterialTheme.typography.labelSmall)
                            Spacer(Modifier.weight(1f))
                            // The + flag forces a sign, and Locale.US keeps a dot as the decimal
                            // separator, so 3f prints as "+3.0 dB" in every locale.
                            Text("%+.1f dB".format(Locale.US, band.gainDb), color = palette.accent, style = MaterialTheme.typography.labelSmall)
                        }
                        Slider(
                            value = band.gainDb.coerceIn(info.minDb, info.maxDb),
                            onValueChange = { viewModel.setBandGain(band.index, it) },
                            valueRange = info.minDb..info.maxDb,
                        )
                    }
                }

                // Bass and treble use a fixed -10..10 range, while loudness uses 0..10. These
                // ranges do not depend on the device info.
                EqSlider("Bass", settings.bassBoost, -10f, 10f) { viewModel.setBass(it) }
                EqSlider("Treble", settings.trebleBoost, -10f, 10f) { viewModel.setTreble(it) }
                EqSlider("Loudness boost", settings.loudnessGain, 0f, 10f) { viewModel.setLoudness(it) }

                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    OutlinedButton(onClick = { viewModel.resetEqualizer() }, modifier = Modifier.weight(1f)) { Text("Reset") }
                    Button(onClick = { showSave = true }, modifier = Modifier.weight(1f)) { Text("Save preset") }
                }
            }
        }
    }

    // The dialog is declared outside the Scaffold, so it draws over the whole screen. Confirm
    // passes the value it receives to saveEqualizerPreset before hiding the dialog, and dismiss
    // only hides it.
    if (showSave) {
        PlaylistNameDialog(
            title = "Save preset",
            positive = "Save",
            onDismiss = { showSave = false },
            onConfirm = {
                viewModel.saveEqualizerPreset(it)
                showSave = false
            },
        )
    }
}
