/*
 * Removes one song from one playlist through Graph.playlists and returns nothing.
 */
package com.velviren.nativeplayer.ui

import com.velviren.nativeplayer.Graph

private suspend fun removeSongFromPlaylistWork(playlistId: Long, songId: Long) {
    Graph.playlists.removeSongFromPlaylist(playlistId, songId)
}
