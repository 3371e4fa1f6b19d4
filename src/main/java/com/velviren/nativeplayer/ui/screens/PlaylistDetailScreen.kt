/*
 * Shows and edits one user playlist. PlaylistDetailScreen keeps the songs and a loading flag in
 * MutableState remembered per playlistId. It fills them through reloadPlaylist and passes the same
 * two states, with its coroutine scope, to every row and to MoveSongButtons. Adding songs calls
 * the view model and then reloads. Moving a song goes through moveSong, which changes the shown
 * list at once, saves the order with reorderPlaylistSongs and then reloads. Rename and delete go
 * only through the view model. PlaylistNameDialog is a standalone name prompt that this screen
 * uses for renaming.
 */
package com.velviren.nativeplayer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velviren.nativeplayer.core.Formatters
import com.velviren.nativeplayer.data.model.Song
import com.velviren.nativeplayer.ui.JPlayerViewModel
import com.velviren.nativeplayer.ui.components.AddSongsSheet
import com.velviren.nativeplayer.ui.components.EmptyState
import com.velviren.nativeplayer.ui.reorderPlaylistSongs
import com.velviren.nativeplayer.ui.theme.LocalPalette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One user playlist: Play, Shuffle, Add songs, Rename and Delete, and its songs with remove and
 * move up/down. The songs are loaded here, not taken from a view model flow, and reloaded after
 * every change.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaylistDetailScreen(
    playlistId: Long,
    viewModel: JPlayerViewModel,
    onBack: () -> Unit,
    onSongActions: (Song) -> Unit,
) {
    val palette = LocalPalette.current
    // Used only to find this playlist's name for the title.
    val playlists by viewModel.playlists.collectAsState()
    // Read only by the add sheet, which offers library.snapshot.songs.
    val library by viewModel.library.collectAsState()
    // Kept as State: the rows read it themselves, so a favorite change recomposes only them.
    val favorites = viewModel.favorites.collectAsState()
    // Reloads and moves are launched in this scope, so they are cancelled when the screen leaves
    // the composition.
    val scope = rememberCoroutineScope()
    // Keyed on playlistId so that opening another playlist starts from an empty list rather than
    // the previous playlist's rows.
    val songs = remember(playlistId) { mutableStateOf<List<Song>>(emptyList()) }
    // Starts true so the first frame shows the spinner, not the empty state, before the load has
    // begun.
    val loading = remember(playlistId) { mutableStateOf(true) }
    // Each dialog or sheet further down is shown while its flag is true, and it clears the flag
    // when dismissed.
    var showAdd by remember { mutableStateOf(false) }
    var showRename by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }
    // The name follows the playlists flow, so a rename shows as soon as the list reloads.
    val name = playlists.firstOrNull { it.id == playlistId }?.name.orEmpty()
    // Read once per composition. Every button and callback below captures this list, so Play gets
    // the songs as they were at the last recomposition.
    val ordered = songs.value

    // The effect's scope is the receiver, so the first load runs once per playlistId and is
    // cancelled if the id changes.
    LaunchedEffect(playlistId) { reloadPlaylist(viewModel, playlistId, songs, loading) }

    // orEmpty leaves the title blank until the playlists flow contains this id.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(name, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsPlaylistDetailScreen.backIcon) },
                actions = {
                    IconButton(onClick = { showAdd = true }, content = ComposableSingletonsPlaylistDetailScreen.addSongsIcon)
                    IconButton(onClick = { showRename = true }, content = ComposableSingletonsPlaylistDetailScreen.renameIcon)
                    IconButton(onClick = { showDelete = true }, content = ComposableSingletonsPlaylistDetailScreen.deleteIcon)
                },
            )
        },
    ) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize()) {
            item {
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                    // Until the first load finishes, this line reports zero songs and a zero
                    // duration.
                    Text(
                        "${Formatters.songCount(ordered.size)} · ${Formatters.duration(ordered.sumOf { it.durationMs })}",
                        color = palette.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Both buttons stay disabled while ordered is empty, which includes the
                        // time of the first load.
                        Button(
                            onClick = { viewModel.playSongs(ordered) },
                            enabled = ordered.isNotEmpty(),
                            modifier = Modifier.weight(1f),
                            content = ComposableSingletonsPlaylistDetailScreen.playButtonText,
                        )
                        OutlinedButton(
                            onClick = { viewModel.playSongs(ordered, shuffle = true) },
                            enabled = ordered.isNotEmpty(),
                            modifier = Modifier.weight(1f),
                            content = ComposableSingletonsPlaylistDetailScreen.shuffleButtonText,
                        )
                    }
                }
            }
            when {
                // The spinner shows only for the first load; later reloads keep the rows on screen.
                loading.value && ordered.isEmpty() -> item {
                    // A fixed 160dp box gives the spinner a stable spot under the header instead
                    // of the full remaining height.
                    Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = palette.accent)
                    }
                }
                // Reached once loading is false and the list is still empty, for example when a
                // finished load returned no songs.
                ordered.isEmpty() -> item {
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        EmptyState(Icons.AutoMirrored.Rounded.QueueMusic, "This playlist is empty", "Add songs from your library to fill it.")
                        // Opens the same add sheet as the top bar action.
                        FilledTonalButton(
                            onClick = { showAdd = true },
                            content = ComposableSingletonsPlaylistDetailScreen.addSongsFilledTonalButtonContent,
                        )
                    }
                }
                // Keyed by song id: a playlist holds each song once.
                else -> items(
                    count = ordered.size,
                    key = PlaylistSongKey({ it.id }, ordered),
                    contentType = PlaylistSongContentType(PlaylistSongsNoContentType, ordered),
                ) { index ->
                    PlaylistSongRow(ordered, index, viewModel, ordered, onSongActions, favorites, playlistId, scope, songs, loading)
                }
            }
        }
    }

    if (showAdd) {
        // existingIds tells the sheet which songs the playlist already holds. The sheet closes
        // before the add starts, and the reload is handed to addSongsToPlaylist as its trailing
        // lambda instead of running straight away.
        AddSongsSheet(
            existingIds = ordered.map { it.id }.toSet(),
            songs = library.snapshot.songs,
            onDismiss = { showAdd = false },
            onAdd = { ids ->
                showAdd = false
                viewModel.addSongsToPlaylist(playlistId, ids) { scope.reloadPlaylist(viewModel, playlistId, songs, loading) }
            },
        )
    }

    if (showRename) {
        // PlaylistNameDialog passes the name on already trimmed. The dialog closes right after
        // renamePlaylist is called, without waiting for any result.
        PlaylistNameDialog(
            title = "Rename playlist",
            positive = "Rename",
            initial = name,
            onDismiss = { showRename = false },
            onConfirm = {
                viewModel.renamePlaylist(playlistId, it)
                showRename = false
            },
        )
    }

    // Deleting leaves the screen, since the playlist is gone.
    if (showDelete) {
        // On confirm, the flag is cleared first, then deletePlaylist is called, then onBack runs
        // in the same click handler.
        AlertDialog(
            onDismissRequest = { showDelete = false },
            title = ComposableSingletonsPlaylistDetailScreen.deletePlaylistTitle,
            text = ComposableSingletonsPlaylistDetailScreen.deletePlaylistMessage,
            confirmButton = {
                TextButton(
                    onClick = {
                        showDelete = false
                        viewModel.deletePlaylist(playlistId)
                        onBack()
                    },
                    content = ComposableSingletonsPlaylistDetailScreen.deleteButtonText,
                )
            },
            dismissButton = {
                TextButton(onClick = { showDelete = false }, content = ComposableSingletonsPlaylistDetailScreen.cancelButtonText)
            },
        )
    }
}

/**
 * Reloads the playlist's songs on the IO dispatcher into [songs], with [loading] set meanwhile.
 */
internal fun CoroutineScope.reloadPlaylist(
    viewModel: JPlayerViewModel,
    playlistId: Long,
    songs: MutableState<List<Song>>,
    loading: MutableState<Boolean>,
) {
    // Each call launches a new coroutine and returns at once. If reloads overlap, each one writes
    // songs when it finishes.
    launch {
        loading.value = true
        try {
            // Only the load runs on Dispatchers.IO; the result is assigned after withContext
            // returns, back in the launching scope's context.
            songs.value = withContext(Dispatchers.IO) { loadPlaylistSongs(viewModel, playlistId) }
        } finally {
            // finally clears the flag even when the load throws or is cancelled, so the spinner
            // condition does not stay true.
            loading.value = false
        }
    }
}

/**
 * Up and down arrows for the song at [index]. A move is shown at once, stored through
 * reorderPlaylistSongs, and then the playlist is reloaded.
 */
@Composable
internal fun MoveSongButtons(
    viewModel: JPlayerViewModel,
    playlistId: Long,
    index: Int,
    scope: CoroutineScope,
    songs: MutableState<List<Song>>,
    loading: MutableState<Boolean>,
) {
    // lastIndex is -1 for an empty list. With 3 songs it is 2, so index 0 has Up disabled and
    // index 2 has Down disabled.
    val last = songs.value.lastIndex
    Column {
        IconButton(
            onClick = { scope.moveSong(viewModel, playlistId, index, index - 1, songs, loading) },
            enabled = index > 0,
            modifier = Modifier.size(28.dp),
        ) { Icon(Icons.Rounded.KeyboardArrowUp, contentDescription = "Move up") }
        IconButton(
            onClick = { scope.moveSong(viewModel, playlistId, index, index + 1, songs, loading) },
            enabled = index < last,
            modifier = Modifier.size(28.dp),
        ) { Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = "Move down") }
    }
}

/**
 * Moves the song at from to to in the shown list at once. A launched coroutine then saves the full
 * order and reloads.
 */
private fun CoroutineScope.moveSong(
    viewModel: JPlayerViewModel,
    playlistId: Long,
    from: Int,
    to: Int,
    songs: MutableState<List<Song>>,
    loading: MutableState<Boolean>,
) {
    val current = songs.value
    // A row composed before the list changed can pass an index that no longer exists; such a move
    // is ignored.
    if (from !in current.indices || to !in current.indices) return
    // Remove first, then insert at the target. For example, [A,B,C] from 2 to 1 gives [A,B] after
    // removeAt and [A,C,B] after add. From 0 to 1 it gives [B,A,C].
    val reordered = current.toMutableList().apply { add(to, removeAt(from)) }
    // Written before saving so the rows move on screen immediately.
    songs.value = reordered
    launch {
        // The saved order is every id in the new sequence. The reload starts only after
        // reorderPlaylistSongs returns, so it reads the saved order.
        reorderPlaylistSongs(playlistId, reordered.map { it.id })
        reloadPlaylist(viewModel, playlistId, songs, loading)
    }
}

/**
 * Dialog asking for a name, used to create and rename playlists and to save equalizer presets.
 * Confirming passes the trimmed text on; a blank name cannot be confirmed. Name conflicts are the
 * view model's to report.
 */
@Composable
fun PlaylistNameDialog(
    title: String,
    positive: String,
    initial: String? = null,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // The cursor starts after the initial text, ready to edit a rename.
    var field by remember { mutableStateOf(TextFieldValue(initial.orEmpty(), TextRange(initial.orEmpty().length))) }
    // The same check gates both the confirm button and the keyboard Done action. Text made only of
    // spaces counts as blank.
    val valid = field.text.isNotBlank()
    // Both confirm paths pass field.text.trim(), so "  Road trip " arrives as "Road trip".
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = field,
                onValueChange = { field = it },
                label = ComposableSingletonsPlaylistDetailScreen.playlistNameText,
                singleLine = true,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { if (valid) onConfirm(field.text.trim()) }),
            )
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(field.text.trim()) }, enabled = valid) { Text(positive) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsPlaylistDetailScreen.rowCancelButton)
        },
    )
}
