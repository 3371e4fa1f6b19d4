/*
 * Builds the home screen as items of a lazy list: a row of three quick tiles, then three song
 * sections, then a bottom spacer. homeContent reads the library's songs from the view model and
 * hands each section its own list. songSection adds a title item plus up to four song rows, and
 * routes taps either to playback or to the matching smart playlist. QuickTile draws one of the
 * clickable cards used in the top row.
 */
package com.velviren.nativeplayer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velviren.nativeplayer.core.Formatters
import com.velviren.nativeplayer.data.model.SmartPlaylist
import com.velviren.nativeplayer.data.model.Song
import com.velviren.nativeplayer.ui.JPlayerViewModel
import com.velviren.nativeplayer.ui.components.SectionTitle
import com.velviren.nativeplayer.ui.components.SongRow
import com.velviren.nativeplayer.ui.theme.LocalPalette

fun LazyListScope.homeContent(
    viewModel: JPlayerViewModel,
    recents: List<Song>,
    recentlyAdded: List<Song>,
    mostPlayed: List<Song>,
    favorites: Set<Long>,
    onVideos: () -> Unit,
    onSmart: (SmartPlaylist) -> Unit,
    onSongActions: (Song) -> Unit,
) {
    // The whole library song list is read once, when these items are declared. The shuffle tile
    // both counts and plays this same list.
    val songs = viewModel.library.value.snapshot.songs
    item {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each tile gets weight 1f, so the three share the row width equally.
            QuickTile(Icons.Rounded.Shuffle, "Shuffle all", Formatters.songCount(songs.size), Modifier.weight(1f)) {
                viewModel.playSongs(songs, shuffle = true)
            }
            QuickTile(Icons.Rounded.Favorite, "Favorites", Formatters.songCount(favorites.size), Modifier.weight(1f)) {
                onSmart(SmartPlaylist.Favorites)
            }
            // The Videos tile passes onVideos straight through as its click handler, and its
            // subtitle is fixed text rather than a count.
            QuickTile(Icons.Rounded.VideoLibrary, "Videos", "Local media", Modifier.weight(1f), onVideos)
        }
    }
    // Each section's "See all" action opens the smart playlist that matches that section.
    songSection("Recently played", recents, viewModel, onSongActions) { onSmart(SmartPlaylist.RecentlyPlayed) }
    songSection("Recently added", recentlyAdded, viewModel, onSongActions) { onSmart(SmartPlaylist.RecentlyAdded) }
    songSection("Most played", mostPlayed, viewModel, onSongActions) { onSmart(SmartPlaylist.MostPlayed) }
    item { Spacer(Modifier.height(24.dp)) }
}

/**
 * Only the first four songs are shown, but a tap queues the section's whole list from that song's
 * position. For example, tapping the third row of a ten-song list calls playSongs(songs, 2).
 */
private fun LazyListScope.songSection(
    title: String,
    songs: List<Song>,
    vm: JPlayerViewModel,
    openActions: (Song) -> Unit,
    onSeeAll: () -> Unit,
) {
    // The "See all" action is offered only when the section has songs. For an empty list, just
    // this title item is added and no rows follow.
    item { SectionTitle(title, action = if (songs.isNotEmpty()) "See all" else null, onAction = onSeeAll) }
    // Keys are prefixed with the section title so the same song can appear in several sections.
    items(songs.take(4), key = { "${title}_${it.id}" }) { song ->
        SongRow(song, { vm.playSongs(songs, songs.indexOf(song)) }, onActions = { openActions(song) })
    }
}

/**
 * Draws a rounded card with an icon badge, a title and a subtitle, and the whole surface handles
 * the click.
 */
@Composable
private fun QuickTile(
    icon: ImageVector,
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val palette = LocalPalette.current
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = palette.card,
        onClick = onClick,
    ) {
        Column(Modifier.padding(12.dp), Arrangement.Top, Alignment.Start) {
            // The icon has no content description, so the title text is what names the tile.
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .background(palette.accentMuted, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center,
            ) { Icon(icon, null, Modifier.size(18.dp), tint = palette.accent) }
            Spacer(Modifier.height(8.dp))
            // The title and subtitle are each kept to one line with an ellipsis, so long text does
            // not make one tile taller than the others.
            Text(title, color = palette.textPrimary, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = palette.textSecondary, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
