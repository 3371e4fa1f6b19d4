/*
 * Delete click handler that asks the view model to remove the song from the playlist by its id
 * alone, passing a ReloadAfterRemove built from the same scope, playlist id and states.
 */
package com.velviren.nativeplayer.ui.screens

import androidx.compose.runtime.MutableState
import com.velviren.nativeplayer.data.model.Song
import com.velviren.nativeplayer.ui.JPlayerViewModel
import kotlinx.coroutines.CoroutineScope

internal class RemoveSongAction(private val viewModel: JPlayerViewModel, private val playlistId: Long, private val song: Song, private val scope: CoroutineScope, private val songs: MutableState<List<Song>>, private val loading: MutableState<Boolean>) : Function0<Unit> {
  /**
   * Each click builds a new reload callback.
   */
  override fun invoke() {
    // Reload the playlist once the song has been removed.
    viewModel.removeSongFromPlaylist(playlistId, song.id, ReloadAfterRemove(scope = scope, viewModel = viewModel, playlistId = playlistId, songs = songs, loading = loading))
  }
}
