/*
 * Shows a song collection handed in by the caller, with no list state of its own. A scaffold with
 * a back button holds a lazy list. The first item is a header with an optional subtitle, the
 * count, the total duration and the Play and Shuffle buttons. After it comes either an empty state
 * or one row per song. Both playback buttons pass the given list straight to viewModel.playSongs.
 * Only favorites is collected from the view model, and it is used to mark the rows.
 */
package com.velviren.nativeplayer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velviren.nativeplayer.core.Formatters
import com.velviren.nativeplayer.data.model.Song
import com.velviren.nativeplayer.ui.JPlayerViewModel
import com.velviren.nativeplayer.ui.components.EmptyState
import com.velviren.nativeplayer.ui.theme.LocalPalette

/**
 * A fixed list of songs (an album, artist, genre, folder or smart playlist) with Play and Shuffle.
 * Tapping a row plays the whole list from that song.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CollectionScreen(
    title: String,
    subtitle: String?,
    songs: List<Song>,
    viewModel: JPlayerViewModel,
    onBack: () -> Unit,
    onSongActions: (Song) -> Unit,
) {
    val palette = LocalPalette.current
    // Collecting here means a change to favorites recomposes the screen and hands the new set to
    // the row content.
    val favorites by viewModel.favorites.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back") } },
            )
        },
    ) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize()) {
            // The header is the first lazy item rather than part of the top bar, so it scrolls
            // away with the songs.
            item {
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                    // isNullOrBlank skips both a null subtitle and one made only of spaces. Its
                    // contract also smart-casts subtitle to String inside the branch.
                    if (!subtitle.isNullOrBlank()) {
                        Text(subtitle, color = palette.textPrimary, style = MaterialTheme.typography.bodyLarge)
                    }
                    // Both figures come from the list passed in. For example, songs of 180000,
                    // 200000 and 220000 ms give Formatters.duration 600000. An empty list gives a
                    // count of 0 and a duration of 0.
                    Text(
                        "${Formatters.songCount(songs.size)} · ${Formatters.duration(songs.sumOf { it.durationMs })}",
                        color = palette.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(12.dp))
                    // Both buttons play the whole list; they are disabled while it is empty.
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Plays the list in the order given. shuffle is not passed here, so this
                        // call takes the default of that parameter in playSongs.
                        Button(onClick = { viewModel.playSongs(songs) }, enabled = songs.isNotEmpty(), modifier = Modifier.weight(1f)) {
                            // The contentDescription is null because the "Play" label beside the
                            // icon already names the button.
                            Icon(Icons.Rounded.PlayArrow, null, Modifier.size(18.dp))
                            Spacer(Modifier.size(6.dp))
                            Text("Play")
                        }
                        // Same list and same enabled rule as Play, with shuffle = true passed to
                        // playSongs.
                        OutlinedButton(onClick = { viewModel.playSongs(songs, shuffle = true) }, enabled = songs.isNotEmpty(), modifier = Modifier.weight(1f)) {
                            Icon(Icons.Rounded.Shuffle, null, Modifier.size(18.dp))
                            Spacer(Modifier.size(6.dp))
                            Text("Shuffle")
                        }
                    }
                }
            }
            // With no songs, a single EmptyState item takes the place of the rows. The header
            // above still shows, with both buttons disabled.
            if (songs.isEmpty()) {
                item { EmptyState(Icons.Rounded.LibraryMusic, "No songs here", "Songs you add or play will show up in this list.") }
            } else {
                // The same song rows as the Songs tab. Not keyed, so a list holding one song twice
                // cannot clash on keys.
                items(count = songs.size, itemContent = SongsListItemContent(songs, favorites, viewModel, songs, onSongActions))
            }
        }
    }
}
