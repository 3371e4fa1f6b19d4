/*
 * Hands a playlist's new song order to the playlist store, running the write on the IO dispatcher.
 */
package com.velviren.nativeplayer.ui

import com.velviren.nativeplayer.Graph
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun reorderPlaylistSongs(playlistId: Long, orderedSongIds: List<Long>) {
    withContext(Dispatchers.IO) { Graph.playlists.reorderPlaylistSongs(playlistId, orderedSongIds) }
}
