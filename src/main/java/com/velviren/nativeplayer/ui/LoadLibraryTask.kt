/*
 * Builds a LibrarySnapshot from the music graph's songs and the last scan time held in settings.
 */
package com.velviren.nativeplayer.ui

import com.velviren.nativeplayer.Graph
import com.velviren.nativeplayer.data.model.LibrarySnapshot
import kotlinx.coroutines.CoroutineScope

class LoadLibraryTask {
    /**
     * Failures come back as a failed Result rather than being thrown.
     */
    suspend operator fun invoke(scope: CoroutineScope) = runCatching {
        val songs = Graph.music.getSongs()
        LibrarySnapshot.fromSongs(
            songs = songs,
            lastScanAt = Graph.settings.lastScanAt()
        )
    }
}
