/*
 * Two Compose screens, each inside a Scaffold whose top bar has a back arrow that calls onBack.
 * The excluded-folders screen collects the view model's excludedFolders as state, so its list
 * redraws whenever that flow emits; each row's Include button hands the folder path back to the
 * view model. The lyrics screen asks the view model once for the current song's lyrics and shows
 * either that text or an empty-state message.
 */
package com.velviren.nativeplayer.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Lyrics
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velviren.nativeplayer.ui.JPlayerViewModel
import com.velviren.nativeplayer.ui.components.EmptyState
import com.velviren.nativeplayer.ui.theme.LocalPalette

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExclusionsScreen(viewModel: JPlayerViewModel, onBack: () -> Unit) {
    val p = LocalPalette.current
    // Each new emission recomposes the screen, so the list reflects the view model's current set
    // without manual refresh.
    val excluded by viewModel.excludedFolders.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Excluded Folders", fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            // This explanation is shown above both the list and the empty state.
            Text(
                "Excluded folders are skipped during scans. Their songs are removed until you include the folder again and rescan.",
                style = MaterialTheme.typography.bodySmall,
                color = p.textSecondary,
                modifier = Modifier.padding(16.dp),
            )
            // An empty collection shows the EmptyState message in place of the LazyColumn.
            if (excluded.isEmpty()) EmptyState(Icons.Rounded.Lyrics, "No excluded folders", "Exclude a folder from the Folders tab to hide it.")
            else LazyColumn(Modifier.fillMaxSize()) {
                // Each item is a path string; the title is the part after the last '/', so
                // "/storage/Music/Podcasts" shows "Podcasts" with the full path as subtitle, and a
                // path ending in '/' gets an empty title.
                items(excluded) { path ->
                    ListRow({ Icon(Icons.Rounded.Folder, null) }, path.substringAfterLast('/'), path, {}) {
                        // The full path, not the shortened title, is passed to includeFolder.
                        TextButton(onClick = { viewModel.includeFolder(path) }) { Text("Include") }
                    }
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LyricsScreen(viewModel: JPlayerViewModel, onBack: () -> Unit) {
    val p = LocalPalette.current
    // remember has no keys, so lyrics are looked up once when the screen enters composition and
    // are not reread if the current song changes while it is shown.
    val lyrics = remember { viewModel.lyricsForCurrentSong() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Lyrics", fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
            )
        },
    ) { padding ->
        if (lyrics == null) EmptyState(Icons.Rounded.Lyrics, "No lyrics found", "Place an .lrc or .txt file next to the song (or in a lyrics/ folder).")
        else Column(modifier = Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState())) {
            // Only this label depends on isSynced.
            Text(if (lyrics.isSynced) "SYNCED LYRICS" else "TEXT LYRICS", style = MaterialTheme.typography.labelSmall, color = p.accent, modifier = Modifier.padding(16.dp))
            // Both synced and text lyrics are shown through plainText as one scrolling block.
            Text(lyrics.plainText, style = MaterialTheme.typography.bodyLarge, color = p.textPrimary, modifier = Modifier.padding(horizontal = 20.dp))
            Spacer(Modifier.height(32.dp))
        }
    }
}
