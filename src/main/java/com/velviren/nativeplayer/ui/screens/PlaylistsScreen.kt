/*
 * Shows the playlists screen: a header with a create button, then one scrolling list with a row
 * for every smart playlist and then the user's own playlists. Playlists and smart-playlist song
 * counts come from view-model state flows and are redrawn whenever those flows emit. Tapping a row
 * only calls the caller's navigation callbacks. A single remembered flag, set by both the header
 * button and the empty-state action, controls the name dialog, whose confirm path hands the name
 * to the view model and then closes it.
 */
package com.velviren.nativeplayer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.NewReleases
import androidx.compose.material.icons.rounded.QueueMusic
import androidx.compose.material.icons.rounded.TrendingUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velviren.nativeplayer.core.Formatters
import com.velviren.nativeplayer.data.model.SmartPlaylist
import com.velviren.nativeplayer.ui.JPlayerViewModel
import com.velviren.nativeplayer.ui.components.EmptyState
import com.velviren.nativeplayer.ui.components.SectionTitle
import com.velviren.nativeplayer.ui.theme.LocalPalette

@Composable
fun PlaylistsScreen(
    viewModel: JPlayerViewModel,
    onOpenPlaylist: (Long) -> Unit,
    onSmart: (SmartPlaylist) -> Unit,
) {
    val palette = LocalPalette.current
    // collectAsState subscribes for as long as this composable is on screen, so any new list
    // emitted by the view model recomposes the rows below.
    val playlists by viewModel.playlists.collectAsState()
    val counts by viewModel.smartCounts.collectAsState()
    // Plain remember, not rememberSaveable, so an open dialog is closed again after a
    // configuration change such as rotation.
    var showCreate by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(palette.background)) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Playlists", color = palette.textPrimary,
                style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f),
            )
            // Sets the same flag as the empty-state action further down, so both open the same
            // dialog.
            IconButton(onClick = { showCreate = true }) {
                Icon(Icons.Rounded.Add, contentDescription = "New playlist")
            }
        }

        LazyColumn(Modifier.fillMaxSize()) {
            item { SectionTitle("Smart playlists") }
            // Iterates every enum entry in declaration order. A smart playlist missing from the
            // counts map, for example before the counts have loaded, shows a count of 0.
            items(SmartPlaylist.entries) { smart ->
                ListRow(
                    title = smart.label,
                    subtitle = smart.description,
                    leading = { SmartBadge(smart) },
                    onClick = { onSmart(smart) },
                    trailing = {
                        Text(
                            Formatters.songCount(counts[smart] ?: 0),
                            color = palette.textSecondary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    },
                )
            }
            item { SectionTitle("My playlists") }
            // The empty state replaces the user-playlist rows only when the list is empty; the
            // smart section above is always shown.
            if (playlists.isEmpty()) {
                item {
                    EmptyState(
                        icon = Icons.Rounded.QueueMusic,
                        title = "Create your first playlist",
                        message = "Collect the songs you love.",
                        actionLabel = "New playlist",
                        onAction = { showCreate = true },
                    )
                }
            } else {
                // Keying by id keeps each row's identity when the list changes order; ids must be
                // unique in the list, since LazyColumn rejects duplicate keys.
                items(playlists, key = { it.id }) { pl ->
                    ListRow(
                        title = pl.name,
                        subtitle = Formatters.songCount(pl.songCount),
                        leading = { SmartBadge(null) },
                        onClick = { onOpenPlaylist(pl.id) },
                    )
                }
            }
        }
    }

    // Placed outside the Column so the dialog is drawn over the whole screen; confirming creates
    // the playlist first and then clears the flag.
    if (showCreate) {
        PlaylistNameDialog(
            "New playlist",
            "Create",
            onDismiss = { showCreate = false },
            onConfirm = {
                viewModel.createPlaylist(it)
                showCreate = false
            },
        )
    }
}

@Composable
private fun SmartBadge(smart: SmartPlaylist?) {
    val palette = LocalPalette.current
    // The when must cover every enum entry plus null, so adding a SmartPlaylist entry will not
    // compile until it gets an icon here. Null is the generic icon used for user playlists.
    val icon = when (smart) {
        SmartPlaylist.Favorites -> Icons.Rounded.Favorite
        SmartPlaylist.RecentlyPlayed -> Icons.Rounded.History
        SmartPlaylist.MostPlayed -> Icons.Rounded.TrendingUp
        SmartPlaylist.RecentlyAdded -> Icons.Rounded.NewReleases
        null -> Icons.Rounded.QueueMusic
    }
    Box(
        Modifier.size(50.dp).background(palette.card, RoundedCornerShape(14.dp)),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, contentDescription = null, tint = palette.accent) }
}
