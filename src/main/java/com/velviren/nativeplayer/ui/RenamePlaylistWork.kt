/*
 * Renames the playlist with the given id through Graph.playlists.
 */
package com.velviren.nativeplayer.ui

import com.velviren.nativeplayer.Graph

private suspend fun renamePlaylistWork(id: Long, name: String) {
    Graph.playlists.renamePlaylist(id, name)
}
