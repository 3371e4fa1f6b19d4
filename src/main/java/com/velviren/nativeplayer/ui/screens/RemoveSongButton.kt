/*
 * Delete icon button for one playlist song; a click runs a RemoveSongAction.
 */
package com.velviren.nativeplayer.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.velviren.nativeplayer.data.model.Song
import com.velviren.nativeplayer.ui.JPlayerViewModel
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun RemoveSongButton(viewModel: JPlayerViewModel, playlistId: Long, song: Song, scope: CoroutineScope, songs: MutableState<List<Song>>, loading: MutableState<Boolean>) {
  // The action is keyed on all six inputs, so it is reused until any of them changes, which keeps
  // onClick stable.
  val onClick = remember(viewModel, playlistId, song, scope, songs, loading) {
    RemoveSongAction(viewModel = viewModel, playlistId = playlistId, song = song, scope = scope, songs = songs, loading = loading)
  }
  IconButton(onClick = onClick) {
    // With a null contentDescription, accessibility services get no label for this icon.
    Icon(Icons.Default.Delete, contentDescription = null)
  }
}
