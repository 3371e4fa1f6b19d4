/*
 * Builds the Now Playing screen's secondary controls: a row of labelled icon actions and an
 * overflow menu. Both read from JPlayerViewModel and keep their own remembered booleans. Each
 * boolean decides whether a queue sheet, sleep timer sheet or song-info dialog is composed, and
 * that sheet's or dialog's callbacks clear it again. Sleep choices call the view model before
 * closing their sheet. Song info is looked up through Graph.music by song id.
 */
package com.velviren.nativeplayer.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Notes
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.Equalizer
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Lyrics
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.QueueMusic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.velviren.nativeplayer.Graph
import com.velviren.nativeplayer.data.model.Song
import com.velviren.nativeplayer.ui.JPlayerViewModel
import com.velviren.nativeplayer.ui.components.QueueSheet
import com.velviren.nativeplayer.ui.theme.LocalPalette

/** Queue, lyrics, equalizer and sleep actions row for the Now Playing screen. */
@Composable
fun NowPlayingActions(viewModel: JPlayerViewModel, songId: Long, onLyrics: () -> Unit, onEqualizer: () -> Unit) {
    // Collecting both flows as state makes the row recompose whenever the queue or playback state
    // emits, so the open queue sheet always gets the current list and index.
    val queue by viewModel.queue.collectAsState()
    val ctrl by viewModel.playback.collectAsState()
    // These flags live only in this composition, so they reset to false if the composable leaves
    // the screen.
    var showQueue by remember { mutableStateOf(false) }
    var showSleep by remember { mutableStateOf(false) }

    Row(
        Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top,
    ) {
        // Queue and Sleep only raise a local flag, while Lyrics and Equalizer hand the click
        // straight to the caller's callbacks.
        NpAction(Icons.Rounded.QueueMusic, "Queue") { showQueue = true }
        NpAction(Icons.Rounded.Lyrics, "Lyrics", onLyrics)
        NpAction(Icons.Rounded.Equalizer, "Equalizer", onEqualizer)
        NpAction(Icons.Rounded.Bedtime, "Sleep") { showSleep = true }
    }

    // The sheet closes only through its dismiss callback, so it stays open across play, remove and
    // move actions. mediaIndex tells it which entry is current.
    if (showQueue) QueueSheet(queue, ctrl.mediaIndex, { showQueue = false },
        onPlay = { viewModel.skipToQueueItem(it) },
        onRemove = { viewModel.removeFromQueue(it) },
        onMove = { f, t -> viewModel.moveQueue(f, t) })

    // Each sleep choice calls the view model first and then clears showSleep, so the sheet closes
    // after any choice. The first argument handles a plain dismissal and leaves the timer
    // untouched.
    if (showSleep) SleepTimerSheet({ showSleep = false },
        onMinutes = { viewModel.startSleep(it); showSleep = false },
        onEndOfTrack = { viewModel.sleepAtEndOfTrack(); showSleep = false },
        onCancel = { viewModel.cancelSleep(); showSleep = false })
}

/**
 * Draws one icon over one small label, both in the palette's secondary text colour, as a single
 * tappable column.
 */
@Composable
fun NpAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    val c = LocalPalette.current
    // Padding is applied before clickable, so the 4 dp margin lies outside the touch area and the
    // icon and label share one click target.
    Column(Modifier.padding(4.dp).clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, contentDescription = label, modifier = Modifier.size(22.dp), tint = c.textSecondary)
        Text(label, color = c.textSecondary, style = MaterialTheme.typography.labelSmall)
    }
}

/** Overflow menu with lyrics, equalizer, sleep timer and song info. */
@Composable
fun NowPlayingMenu(viewModel: JPlayerViewModel, songId: Long, onLyrics: () -> Unit, onEqualizer: () -> Unit) {
    // These flags are separate from NowPlayingActions' own, so a sleep sheet opened here and one
    // opened from the row do not affect each other.
    var open by remember { mutableStateOf(false) }
    var showSleep by remember { mutableStateOf(false) }
    var showInfo by remember { mutableStateOf(false) }
    IconButton(onClick = { open = true }) { Icon(Icons.Rounded.MoreVert, "More") }
    DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
        DropdownMenuItem(
            text = { Text("Lyrics") },
            onClick = { open = false; onLyrics() },
            leadingIcon = { Icon(Icons.AutoMirrored.Rounded.Notes, null) },
        )
        DropdownMenuItem(
            text = { Text("Equalizer") },
            onClick = { open = false; onEqualizer() },
            leadingIcon = { Icon(Icons.Rounded.Equalizer, null) },
        )
        // The sheet and dialog are composed outside the DropdownMenu, so they stay visible after
        // the menu collapses.
        DropdownMenuItem(text = { Text("Sleep timer") }, onClick = { open = false; showSleep = true },
            leadingIcon = { Icon(Icons.Rounded.Bedtime, null) })
        DropdownMenuItem(text = { Text("Song info") }, onClick = { open = false; showInfo = true },
            leadingIcon = { Icon(Icons.Rounded.Info, null) })
    }
    if (showSleep) SleepTimerSheet({ showSleep = false },
        onMinutes = { viewModel.startSleep(it); showSleep = false },
        onEndOfTrack = { viewModel.sleepAtEndOfTrack(); showSleep = false },
        onCancel = { viewModel.cancelSleep(); showSleep = false })
    if (showInfo) {
        // Keyed on songId, the lookup runs once per song while the dialog is shown and again if
        // the song changes. Closing the dialog drops the value, so reopening it queries again. A
        // null result leaves the title as "Song info" and each field as "-".
        val song: Song? = remember(songId) { Graph.music.getSong(songId) }
        AlertDialog(
            onDismissRequest = { showInfo = false },
            confirmButton = { TextButton({ showInfo = false }) { Text("Close") } },
            title = { Text(song?.title ?: "Song info") },
            text = {
                Column(horizontalAlignment = Alignment.Start) {
                    Text("Artist: ${song?.displayArtist ?: "-"}")
                    Text("Album: ${song?.displayAlbum ?: "-"}")
                    Text("Genre: ${song?.displayGenre ?: "-"}")
                    // An empty path falls back to song.uri. A null song makes the whole expression
                    // "-".
                    Text("Path: ${song?.path?.ifEmpty { song.uri } ?: "-"}")
                }
            },
        )
    }
}
