/*
 * Shows a dialog listing three permissions, each marked from a PermissionState snapshot passed in
 * by the caller. A row not yet granted offers an Allow button, which calls onRequest with a
 * one-element array holding the permission string from Permissions. The dialog never requests
 * permissions or records results itself, so a row only switches to Allowed once the caller
 * supplies an updated PermissionState and the dialog recomposes. Done and taps outside the dialog
 * both go to onDismiss, while Settings goes to onOpenSettings.
 */
package com.velviren.nativeplayer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velviren.nativeplayer.core.PermissionState
import com.velviren.nativeplayer.core.Permissions
import com.velviren.nativeplayer.ui.theme.LocalPalette

@Composable
fun PermissionsDialog(
    permissions: PermissionState,
    onRequest: (Array<String>) -> Unit,
    onOpenSettings: () -> Unit,
    onDismiss: () -> Unit
) {
    val palette = LocalPalette.current
    // Settings sits in the dismissButton slot but does not close the dialog; only onDismiss is
    // wired to closing.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Done") }
        },
        dismissButton = {
            TextButton(onClick = onOpenSettings) { Text("Settings") }
        },
        title = { Text("Permissions") },
        text = {
            Column {
                // The summary comes straight from the state rather than from the rows below; with
                // grantedCount 2 and total 3 it reads "2 of 3 granted".
                Text(
                    "${permissions.grantedCount} of ${permissions.total} granted",
                    color = palette.textSecondary,
                    style = MaterialTheme.typography.labelSmall
                )
                Spacer(modifier = Modifier.height(12.dp))
                // Permissions.audio() is used without a null check, so this button always sends a
                // request.
                PermissionRow(
                    title = "Music & audio",
                    description = "Reads the songs Android has indexed",
                    granted = permissions.audio,
                    onAction = { onRequest(arrayOf(Permissions.audio())) }
                )
                // Permissions.video() can return null, and then tapping Allow sends nothing and
                // the row stays unchanged.
                PermissionRow(
                    title = "Videos",
                    description = "Lists local videos in the Videos tab",
                    granted = permissions.video,
                    onAction = {
                        Permissions.video()?.let { onRequest(arrayOf(it)) }
                    }
                )
                // Same null rule as the video row: a null from Permissions.notifications() makes
                // Allow do nothing.
                PermissionRow(
                    title = "Notifications",
                    description = "Playback controls on the lock screen",
                    granted = permissions.notifications,
                    onAction = {
                        Permissions.notifications()?.let { onRequest(arrayOf(it)) }
                    }
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    "If a permission stays off, Android is no longer showing the dialog. Open the system settings to enable it there.",
                    color = palette.textSecondary,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    )
}

@Composable
private fun PermissionRow(
    title: String,
    description: String,
    granted: Boolean,
    onAction: () -> Unit
) {
    val palette = LocalPalette.current
    Row(
        modifier = Modifier.fillMaxWidth().height(56.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all width left over, keeping the status at the row's
        // right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = palette.textPrimary, style = MaterialTheme.typography.bodyLarge)
            Text(description, color = palette.textSecondary, style = MaterialTheme.typography.labelSmall)
        }
        // A granted row shows a plain label, so its permission cannot be requested again from
        // here.
        if (granted) {
            Text("Allowed", color = palette.accent, style = MaterialTheme.typography.labelSmall)
        } else {
            TextButton(onClick = onAction) { Text("Allow") }
        }
    }
}
