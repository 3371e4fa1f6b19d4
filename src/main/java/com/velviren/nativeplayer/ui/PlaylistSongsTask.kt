/*
 * Suspending task that returns the songs of the playlist whose id was given at construction.
 */
package com.velviren.nativeplayer.ui

import com.velviren.nativeplayer.Graph
import kotlinx.coroutines.CoroutineScope

class PlaylistSongsTask(private val playlistId: Long) {
    suspend operator fun invoke(scope: CoroutineScope) = Graph.playlists.playlistSongs(playlistId)
}
