/*
 * Builds one playlist row by looking up the song at index, marking it favorite when its id is in
 * the shared set, and wiring play, actions, move and remove callbacks into SongRow. The songs and
 * loading states and the scope are passed straight through to the trailing buttons so they can
 * reload the list.
 */
package com.velviren.nativeplayer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.velviren.nativeplayer.data.model.Song
import com.velviren.nativeplayer.ui.JPlayerViewModel
import com.velviren.nativeplayer.ui.components.SongRow
import kotlinx.coroutines.CoroutineScope

// Row for one song of the playlist, with buttons that move it up or down and remove it from the playlist.
@Composable
internal fun LazyItemScope.PlaylistSongRow(items: List<Song>, index: Int, viewModel: JPlayerViewModel, ordered: List<Song>, onSongActions: (Song) -> Unit, favorites: State<Set<Long>>, playlistId: Long, scope: CoroutineScope, songs: MutableState<List<Song>>, loading: MutableState<Boolean>) {
  // index must lie within items, or the lookup throws.
  val song = items[index]
  val isFavorite = song.id in favorites.value
  // remember keeps one PlaySongAction across recompositions until viewModel, ordered or song
  // changes, so SongRow receives a stable click callback.
  val onPlay = remember(viewModel, ordered, song) {
    PlaySongAction(viewModel = viewModel, ordered = ordered, song = song)
  }
  // This lambda is rebuilt on each recomposition; MoveSongButtons receives the index while
  // RemoveSongButton receives the song itself.
  val trailingContent: @Composable () -> Unit = {
    MoveSongButtons(viewModel = viewModel, playlistId = playlistId, index = index, scope = scope, songs = songs, loading = loading)
    RemoveSongButton(viewModel = viewModel, playlistId = playlistId, song = song, scope = scope, songs = songs, loading = loading)
  }
  val onActions = remember(onSongActions, song) {
    SongActionsCallback(onSongActions = onSongActions, song = song)
  }
  SongRow(song, onPlay, isFavorite = isFavorite, trailingContent = trailingContent, onActions = onActions)
}
