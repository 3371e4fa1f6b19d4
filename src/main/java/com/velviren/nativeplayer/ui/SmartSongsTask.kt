/*
 * Suspending task that returns the songs for the given SmartPlaylist type from the shared
 * playlists graph.
 */
package com.velviren.nativeplayer.ui

import com.velviren.nativeplayer.Graph
import com.velviren.nativeplayer.data.model.SmartPlaylist
import kotlinx.coroutines.CoroutineScope

class SmartSongsTask(private val type: SmartPlaylist) {
    suspend operator fun invoke(scope: CoroutineScope) = Graph.playlists.smartSongs(type)
}
