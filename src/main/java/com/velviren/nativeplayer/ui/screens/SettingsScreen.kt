/*
 * Builds the settings screen as one scrolling column of sections, with row subtitles drawn from
 * state flows on the view model; collecting these flows makes the screen redraw whenever one of
 * them emits. Switches write straight back through view model setters, while navigation rows call
 * the lambdas the caller passes in. Three remembered flags open the theme dialog, the sleep timer
 * sheet and the permissions dialog. Each of these is drawn after the column, so it appears over
 * the list. Permission state comes from the caller rather than the view model, and permission
 * requests go back out through onRequestPermissions.
 */
package com.velviren.nativeplayer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.Equalizer
import androidx.compose.material.icons.rounded.FolderOff
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.PrivacyTip
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.velviren.nativeplayer.core.Formatters
import com.velviren.nativeplayer.core.PermissionState
import com.velviren.nativeplayer.core.Permissions
import com.velviren.nativeplayer.data.model.ThemeSetting
import com.velviren.nativeplayer.ui.JPlayerViewModel
import com.velviren.nativeplayer.ui.theme.LocalPalette

/**
 * The caller owns navigation for the equalizer, exclusions, about and privacy screens; this
 * function only invokes the given callbacks.
 */
@Composable
fun SettingsScreen(
    viewModel: JPlayerViewModel,
    permissions: PermissionState,
    onRequestPermissions: (Array<String>) -> Unit,
    onEqualizer: () -> Unit,
    onExclusions: () -> Unit,
    onAbout: () -> Unit,
    onPrivacy: () -> Unit
) {
    val palette = LocalPalette.current
    val context = LocalContext.current
    // Each collectAsState call subscribes while the screen is composed, so a new settings,
    // library, scan, timer or exclusions value redraws the affected rows.
    val settings by viewModel.settings.collectAsState()
    val library by viewModel.library.collectAsState()
    val scan by viewModel.scan.collectAsState()
    val sleepTimer by viewModel.sleepTimer.collectAsState()
    val exclusions by viewModel.excludedFolders.collectAsState()
    // These flags use remember, not rememberSaveable, so an open dialog is closed again after a
    // configuration change such as rotation.
    var showTheme by remember { mutableStateOf(false) }
    var showSleep by remember { mutableStateOf(false) }
    var showPermissions by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background)
            .verticalScroll(rememberScrollState())
    ) {
        Text("Settings", color = palette.textPrimary, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(16.dp))

        SettingsSection("Appearance")
        SettingsRow(Icons.Rounded.Palette, "Theme", settings.theme.label) { showTheme = true }
        SettingsSwitch("AMOLED black", "Pure black surfaces for OLED screens", settings.amoled) { viewModel.setAmoled(it) }

        SettingsSection("Audio")
        // The preset name appears only while the equalizer is enabled; for example, a preset
        // "Rock" shows "Rock · On", and a disabled equalizer shows "Off" whatever its preset is.
        SettingsRow(
            Icons.Rounded.Equalizer,
            "Equalizer",
            if (settings.equalizerEnabled) "${settings.equalizerPreset} · On" else "Off"
        ) { onEqualizer() }

        SettingsSection("Playback")
        SettingsSwitch("Resume last session", "Continue the last song where you left off", settings.resumeLastSession) { viewModel.setResumeLastSession(it) }
        // The branches are checked in order, so end-of-track mode wins even if endsAt is also set;
        // only a pending endsAt shows the remaining time through Formatters.duration.
        val sleepSubtitle = when {
            sleepTimer.endOfTrack -> "Pauses at end of track"
            sleepTimer.endsAt != null -> "Pausing in ${Formatters.duration(sleepTimer.remainingMs)}"
            else -> "Off"
        }
        SettingsRow(Icons.Rounded.Bedtime, "Sleep timer", sleepSubtitle) { showSleep = true }

        SettingsSection("Library")
        // While a scan runs, its progress message is shown, falling back to "Scanning..." when the
        // message is null; otherwise the row shows the song count and how long ago the last scan
        // finished.
        val libSubtitle = if (scan.isBusy) scan.message ?: "Scanning..."
        else "${Formatters.songCount(library.snapshot.songs.size)} · ${Formatters.timeAgo(library.snapshot.lastScanAt)}"
        // The row has no click action while a scan is running
        SettingsRow(Icons.Rounded.Sync, "Scan music", libSubtitle, if (scan.isBusy) null else viewModel::scan)
        SettingsSwitch("Scan on launch", "Keeps the library fresh automatically", settings.scanOnLaunch) { viewModel.setScanOnLaunch(it) }
        // An empty exclusion list gets its own wording; three folders would read "3 excluded".
        val folderSubtitle = if (exclusions.isEmpty()) "No folders excluded" else "${exclusions.size} excluded"
        SettingsRow(Icons.Rounded.FolderOff, "Folder exclusions", folderSubtitle) { onExclusions() }

        SettingsSection("Permissions")
        val permSubtitle = buildString {
            append("${permissions.grantedCount} of ${permissions.total} granted")
            // At most one suffix is added and missing audio takes precedence, so "2 of 3 granted ·
            // Music access is off" hides any video warning; with both granted, only the count is
            // shown.
            when {
                !permissions.audio -> append(" · Music access is off")
                !permissions.video -> append(" · Videos need access")
            }
        }
        SettingsRow(Icons.Rounded.Lock, "App permissions", permSubtitle) { showPermissions = true }

        SettingsSection("Data")
        // BackupSettingRows draws the rows for this section itself from the view model it is
        // given.
        BackupSettingRows(viewModel)

        SettingsSection("About")
        SettingsRow(Icons.Rounded.PrivacyTip, "Privacy", "How JPlayer handles your local media") { onPrivacy() }
        SettingsRow(Icons.Rounded.Info, "About JPlayer", "Version 1.0.0") { onAbout() }
        Spacer(Modifier.height(28.dp))
    }

    if (showTheme) {
        AlertDialog(
            onDismissRequest = { showTheme = false },
            confirmButton = { TextButton(onClick = { showTheme = false }) { Text("Close") } },
            title = { Text("Theme") },
            text = {
                Column {
                    // Every ThemeSetting entry is listed, the current one is tinted with the
                    // accent colour, and tapping an entry both applies it and closes the dialog.
                    ThemeSetting.entries.forEach { theme ->
                        Text(
                            theme.label,
                            color = if (settings.theme == theme) palette.accent else palette.textPrimary,
                            style = MaterialTheme.typography.bodyLarge,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { viewModel.setTheme(theme); showTheme = false }
                                .padding(vertical = 12.dp)
                        )
                    }
                }
            }
        )
    }

    // Each sleep option calls the view model first and then clears the flag, so the sheet closes
    // after any choice.
    if (showSleep) {
        SleepTimerSheet(
            onDismiss = { showSleep = false },
            onMinutes = { minutes -> viewModel.startSleep(minutes); showSleep = false },
            onEndOfTrack = { viewModel.sleepAtEndOfTrack(); showSleep = false },
            onCancel = { viewModel.cancelSleep(); showSleep = false }
        )
    }

    // Only onDismiss clears the flag; requesting permissions or opening system settings leaves the
    // dialog open.
    if (showPermissions) {
        PermissionsDialog(
            permissions = permissions,
            onRequest = onRequestPermissions,
            onOpenSettings = { Permissions.openAppSettings(context) },
            onDismiss = { showPermissions = false }
        )
    }
}
