/*
 * Fetches the full playlist list again from Graph.playlists.
 */
package com.velviren.nativeplayer.ui

import com.velviren.nativeplayer.Graph
import com.velviren.nativeplayer.data.model.Playlist

private suspend fun reloadPlaylistsAfterRemoval(): List<Playlist> =
    Graph.playlists.playlists()
