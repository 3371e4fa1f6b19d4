/*
 * Builds two Compose UIs: a first-run welcome page that shows permission status and a dialog that
 * adds songs to a playlist. WelcomeScreen reads only the audio, video, notifications and
 * allGranted flags of PermissionState, and hands both button taps back to the caller through
 * onRequest and onOpenSettings. AddToPlaylistDialog collects the view model's playlists as state
 * and writes back through addSongsToPlaylist or createPlaylist. Colours for both come from
 * LocalPalette.current.
 */
package com.velviren.nativeplayer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.velviren.nativeplayer.core.PermissionState
import com.velviren.nativeplayer.ui.screens.PlaylistNameDialog
import com.velviren.nativeplayer.ui.theme.LocalPalette

/**
 * Stateless. The screen never requests permissions or opens settings itself. It only redraws from
 * the PermissionState it is given, so the caller must pass a fresh value after a grant for the
 * labels to change.
 */
@Composable
fun WelcomeScreen(
    permissions: PermissionState,
    onRequest: () -> Unit,
    onOpenSettings: () -> Unit
) {
    val palette = LocalPalette.current
    // The order of the modifier chain matters. The background sits outside the scroll, so it fills
    // the screen. The padding comes after verticalScroll, so it is part of the scrolled content,
    // and on a short screen the bottom text can still be scrolled into view.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(40.dp))
        Box(
            Modifier.size(92.dp).background(palette.accent, RoundedCornerShape(28.dp)),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Rounded.PlayArrow, contentDescription = null, Modifier.size(52.dp), tint = palette.onAccent)
        }
        Spacer(Modifier.height(18.dp))
        Text("JPlayer", color = palette.textPrimary, style = MaterialTheme.typography.displaySmall)
        Text("Your Music, Your Way.", color = palette.accent)
        Spacer(Modifier.height(28.dp))
        // Each pair is an icon and its text, destructured in forEach into one row. Add and
        // PlayArrow are each used twice: here as row icons, and also in the logo above or the
        // playlist dialog below.
        listOf(
            Icons.Rounded.LibraryMusic to "Your music, offline: JPlayer plays the audio already on your phone. No streaming, no account.",
            Icons.Rounded.Add to "No ads, no tracking: free forever with no advertising or analytics SDKs.",
            Icons.Rounded.PlayArrow to "Private by design: nothing you play ever leaves your device."
        ).forEach { (icon, text) ->
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                Box(Modifier.size(42.dp).background(palette.card, RoundedCornerShape(13.dp)), contentAlignment = Alignment.Center) {
                    Icon(icon, contentDescription = null, Modifier.size(20.dp), tint = palette.accent)
                }
                Spacer(Modifier.width(14.dp))
                Text(text, color = palette.textSecondary, style = MaterialTheme.typography.bodySmall)
            }
        }
        Spacer(Modifier.height(20.dp))
        Text("JPlayer asks for these permissions:", Modifier.fillMaxWidth(), color = palette.textPrimary, style = MaterialTheme.typography.titleSmall)
        // Only the audio row is marked required, while video and notifications pass required =
        // false. The required flag only changes the label that PermissionStatusRow shows.
        PermissionStatusRow("Music & audio", "Reads the songs Android has indexed", required = true, granted = permissions.audio)
        PermissionStatusRow("Videos", "Lists the videos in your Videos tab", required = false, granted = permissions.video)
        PermissionStatusRow("Notifications", "Shows the playback controls on the lock screen", required = false, granted = permissions.notifications)
        Spacer(Modifier.height(24.dp))
        // onRequest is called whether or not everything is granted. Only the label differs, so the
        // caller decides whether a tap means request or continue.
        Button(onClick = onRequest, modifier = Modifier.fillMaxWidth().height(52.dp)) {
            Text(if (permissions.allGranted) "Continue" else "Allow access to my media")
        }
        TextButton(onClick = onOpenSettings) { Text("Open settings") }
        Spacer(Modifier.height(4.dp))
        Text(
            "JPlayer only reads the media Android indexes. You can revoke access at any time in system settings.",
            color = palette.textSecondary,
            style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun PermissionStatusRow(
    title: String,
    subtitle: String,
    required: Boolean,
    granted: Boolean
) {
    val palette = LocalPalette.current
    Row(
        Modifier.fillMaxWidth().padding(vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, color = palette.textPrimary, style = MaterialTheme.typography.bodyMedium)
            Text(subtitle, color = palette.textSecondary, style = MaterialTheme.typography.labelSmall)
        }
        // The granted check comes first, so it wins over required. For example, granted=false with
        // required=true shows "Required", granted=false with required=false shows "Optional", and
        // granted=true always shows "Allowed" in the accent colour.
        Text(
            if (granted) "Allowed" else if (required) "Required" else "Optional",
            color = if (granted) palette.accent else palette.textSecondary,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

@Composable
fun AddToPlaylistDialog(viewModel: JPlayerViewModel, songIds: List<Long>, onDismiss: () -> Unit) {
    // collectAsState recomposes the dialog each time the view model's playlists emit. A playlist
    // created through the name dialog can therefore appear in the list without reopening the
    // picker.
    val playlists by viewModel.playlists.collectAsState()
    // Held with remember, so it survives recompositions. It starts as false again whenever the
    // dialog leaves and re-enters composition.
    var showCreate by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Add to playlist") },
        text = {
            Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                Row(Modifier.fillMaxWidth().clickable { showCreate = true }.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.Add, contentDescription = null, tint = LocalPalette.current.accent)
                    Spacer(Modifier.width(12.dp)); Text("New playlist")
                }
                // A tap adds every id in songIds to that playlist, then dismisses the dialog. The
                // add call is made before onDismiss, so it still runs if dismissing removes this
                // composable.
                playlists.forEach { playlist ->
                    Text(playlist.name, Modifier.fillMaxWidth().clickable { viewModel.addSongsToPlaylist(playlist.id, songIds); onDismiss() }.padding(vertical = 12.dp), style = MaterialTheme.typography.bodyLarge)
                }
                // The empty-state hint shows below the "New playlist" row, so the create action
                // stays reachable when no playlists exist.
                if (playlists.isEmpty()) Text("No playlists yet. Create your first one.", style = MaterialTheme.typography.bodySmall)
            }
        }
    )
    // The name dialog sits outside AlertDialog, so the picker stays open underneath. Cancelling
    // the name dialog returns to the picker. Confirming creates the playlist with songIds in it,
    // then closes both dialogs.
    if (showCreate) PlaylistNameDialog("New playlist", "Create", null, { showCreate = false }) { name -> viewModel.createPlaylist(name, songIds); showCreate = false; onDismiss() }
}
