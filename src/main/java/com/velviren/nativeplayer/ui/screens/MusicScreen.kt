/*
 * Renders the music library screen: a header with search, a sort control and a rescan button, a
 * thin scan progress bar, a tab row, and the list for the selected tab. Library, favorites, scan
 * progress and excluded folders are collected from the view model's state flows, so any new
 * emission recomposes the screen. The selected tab and song sort order are local UI state kept in
 * remember. Tab indices are positions in musicTabs and also select the branches of the when, so
 * both must keep the same order. Navigation and song actions are handed back to the caller through
 * the callback parameters.
 */
package com.velviren.nativeplayer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Album
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velviren.nativeplayer.data.model.Album
import com.velviren.nativeplayer.data.model.Artist
import com.velviren.nativeplayer.data.model.Genre
import com.velviren.nativeplayer.data.model.MusicFolder
import com.velviren.nativeplayer.data.model.Song
import com.velviren.nativeplayer.data.model.SongSort
import com.velviren.nativeplayer.ui.JPlayerViewModel
import com.velviren.nativeplayer.ui.components.EmptyState
import com.velviren.nativeplayer.ui.components.SongSortButton
import com.velviren.nativeplayer.ui.components.sortSongs
import com.velviren.nativeplayer.ui.theme.LocalPalette

// ── Music ───────────────────────────────────────────────────────────
private val musicTabs = listOf("Songs", "Albums", "Artists", "Genres", "Folders")

@Composable
fun MusicScreen(
    viewModel: JPlayerViewModel,
    onSearch: () -> Unit,
    onAlbum: (Album) -> Unit,
    onArtist: (Artist) -> Unit,
    onGenre: (Genre) -> Unit,
    onFolder: (MusicFolder) -> Unit,
    onSongActions: (Song) -> Unit,
    onExclusions: () -> Unit
) {
    val palette = LocalPalette.current
    // Only the snapshot field of the library state is used, and it is read once per recomposition
    // rather than delegated.
    val snapshot = viewModel.library.collectAsState().value.snapshot
    val favorites by viewModel.favorites.collectAsState()
    val scanState by viewModel.scan.collectAsState()
    val excluded by viewModel.excludedFolders.collectAsState()
    // Index into musicTabs. Zero selects Songs, which is also the only tab that shows the sort
    // button.
    var tab by remember { mutableIntStateOf(0) }
    var sort by remember { mutableStateOf(SongSort.Title) }
    // Re-sorts only when the song list or the sort choice changes, not on every recomposition
    // triggered by favorites or scan progress.
    val songs = remember(snapshot.songs, sort) { snapshot.songs.sortSongs(sort) }

    Column(Modifier.fillMaxSize().background(palette.background)) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Music", style = MaterialTheme.typography.headlineSmall, color = palette.textPrimary, modifier = Modifier.weight(1f))
            IconButton(onSearch) { Icon(Icons.Rounded.Search, null) }
            // A null selection from the sort button falls back to SongSort.Title, so sort never
            // holds null.
            if (tab == 0) SongSortButton(sort, { sort = it ?: SongSort.Title })
            IconButton({ viewModel.scan() }) { Icon(Icons.Rounded.Refresh, null) }
        }
        // While a scan is busy but has no known fraction, the bar is drawn at 0f rather than as an
        // indeterminate bar.
        if (scanState.isBusy) LinearProgressIndicator(progress = { scanState.fraction ?: 0f }, Modifier.fillMaxWidth().height(2.dp), color = palette.accent)
        ScrollableTabRow(tab, containerColor = palette.background, edgePadding = 8.dp) {
            musicTabs.forEachIndexed { index, title -> Tab(tab == index, { tab = index }, text = { Text(title) }) }
        }
        // An empty library replaces every tab's content with the scan prompt, while the tab row
        // above stays visible.
        if (snapshot.isEmpty) EmptyState(Icons.Rounded.Album, "No songs yet", "Scan your device to discover the music already stored here.", actionLabel = "Scan my music", onAction = viewModel::scan)
        else when (tab) {
            // Index 0 maps to Songs through Genres at index 3. Every other index, which is 4 for
            // Folders, falls to the else branch, and only that branch also gets the
            // excluded-folder count and the exclusion callbacks.
            0 -> SongsList(songs, favorites, viewModel, onSongActions)
            1 -> AlbumsList(snapshot.albums, onAlbum)
            2 -> ArtistsList(snapshot.artists, onArtist)
            3 -> GenresList(snapshot.genres, onGenre)
            else -> FoldersList(snapshot.folders, excluded.size, onFolder, viewModel::excludeFolder, onExclusions)
        }
    }
}
