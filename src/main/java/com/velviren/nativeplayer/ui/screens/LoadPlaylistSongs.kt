/*
 * Suspending helper that returns the view model's song list for the given playlist id.
 */
package com.velviren.nativeplayer.ui.screens

import com.velviren.nativeplayer.data.model.Song
import com.velviren.nativeplayer.ui.JPlayerViewModel
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.loadPlaylistSongs(viewModel: JPlayerViewModel, playlistId: Long): List<Song> = viewModel.playlistSongs(playlistId)
