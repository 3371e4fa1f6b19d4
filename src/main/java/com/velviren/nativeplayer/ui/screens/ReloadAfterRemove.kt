/*
 * Completion callback that calls reloadPlaylist on the held scope, passing the view model,
 * playlist id, and the songs and loading states to refresh.
 */
package com.velviren.nativeplayer.ui.screens

import androidx.compose.runtime.MutableState
import com.velviren.nativeplayer.data.model.Song
import com.velviren.nativeplayer.ui.JPlayerViewModel
import kotlinx.coroutines.CoroutineScope

internal class ReloadAfterRemove(private val scope: CoroutineScope, private val viewModel: JPlayerViewModel, private val playlistId: Long, private val songs: MutableState<List<Song>>, private val loading: MutableState<Boolean>) : Function0<Unit> {
  override fun invoke() {
    scope.reloadPlaylist(viewModel, playlistId, songs, loading)
  }
}
