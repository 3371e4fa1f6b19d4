/*
 * Draws the home screen as one lazily built scrolling column fed by the view model's state flows:
 * a header with search and settings buttons, a tagline with the time since the last scan, an
 * optional scan progress block, and then one of three bodies. The body depends on the library
 * snapshot and the loading flag: a prompt that starts a scan, a spinner while the library loads,
 * or the home lists from homeContent. Navigation leaves through the callback parameters, while
 * scanning is started directly on the view model.
 */
package com.velviren.nativeplayer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velviren.nativeplayer.core.Formatters
import com.velviren.nativeplayer.data.model.SmartPlaylist
import com.velviren.nativeplayer.data.model.Song
import com.velviren.nativeplayer.ui.JPlayerViewModel
import com.velviren.nativeplayer.ui.components.EmptyState
import com.velviren.nativeplayer.ui.theme.LocalPalette

/**
 * Recomposes whenever any of the collected flows emits, so a rescan, a play or a favorite change
 * rebuilds the items below.
 */
@Composable
fun HomeScreen(
    viewModel: JPlayerViewModel,
    onSearch: () -> Unit,
    onSettings: () -> Unit,
    onVideos: () -> Unit,
    onSmart: (SmartPlaylist) -> Unit,
    onSongActions: (Song) -> Unit,
) {
    val palette = LocalPalette.current
    val library by viewModel.library.collectAsState()
    val scan by viewModel.scan.collectAsState()
    // Home's lists and the favorites count are collected too, so a play or a favorite redraws them.
    val recents by viewModel.recentlyPlayed.collectAsState()
    val recentlyAdded by viewModel.recentlyAdded.collectAsState()
    val mostPlayed by viewModel.mostPlayed.collectAsState()
    val favorites by viewModel.favorites.collectAsState()
    // The snapshot is read once per recomposition, so the timestamp and the body checks below all
    // use the same library state.
    val snapshot = library.snapshot

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background)
    ) {
        item {
            // Header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 4.dp, top = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f makes the title take the leftover width, which pushes the two icon
                // buttons to the end of the row.
                Text(
                    "JPlayer",
                    style = MaterialTheme.typography.headlineSmall,
                    color = palette.textPrimary,
                    modifier = Modifier.weight(1f)
                )
                IconButton(onClick = onSearch) {
                    Icon(Icons.Rounded.Search, contentDescription = "Search", tint = palette.textPrimary)
                }
                IconButton(onClick = onSettings) {
                    Icon(Icons.Rounded.Settings, contentDescription = "Settings", tint = palette.textPrimary)
                }
            }
        }

        item {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    "Your music, your way.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = palette.textSecondary,
                    modifier = Modifier.weight(1f)
                )
                // Formatters.timeAgo turns the snapshot's lastScanAt value into the relative text
                // shown after "Updated".
                Text(
                    "Updated ${Formatters.timeAgo(snapshot.lastScanAt)}",
                    style = MaterialTheme.typography.labelSmall,
                    color = palette.textSecondary
                )
            }
        }

        // Scan progress
        if (scan.isBusy) {
            item {
                Column(modifier = Modifier.padding(16.dp)) {
                    // The lambda form gives a determinate bar, so a null fraction shows an empty
                    // bar rather than an animated one; a fraction of 0.4 fills 40% of the width.
                    LinearProgressIndicator(
                        progress = { scan.fraction ?: 0f },
                        modifier = Modifier.fillMaxWidth(),
                        color = palette.accent
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    // Without a message from the scan state, a generic label is shown under the
                    // bar.
                    Text(
                        scan.message ?: "Scanning...",
                        style = MaterialTheme.typography.bodySmall,
                        color = palette.textSecondary
                    )
                }
            }
        }

        // The branches cover three cases: an empty snapshot with loading false shows the scan
        // prompt; an empty snapshot with loading true shows the spinner; any non-empty snapshot
        // shows the lists whatever the loading flag is, so a rescan keeps the current lists on
        // screen.
        if (snapshot.isEmpty && !library.loading) {
            item {
                EmptyState(
                    icon = Icons.Rounded.LibraryMusic,
                    title = "Your library is waiting",
                    message = "JPlayer reads the audio already on this device.",
                    actionLabel = "Scan my music",
                    onAction = viewModel::scan
                )
            }
        } else if (snapshot.isEmpty) {
            item {
                // A fixed 180dp height gives the centered spinner a visible area at the top of the
                // list.
                Box(Modifier.fillMaxWidth().height(180.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = palette.accent)
                }
            }
        } else {
            // The lists are passed in as values collected above, so changes to recents, additions,
            // play counts or favorites reach homeContent through this composable's recomposition.
            homeContent(viewModel, recents, recentlyAdded, mostPlayed, favorites, onVideos, onSmart, onSongActions)
        }
    }
}
