/*
 * Rebuilds the saved play queue as songs, a start index and a start position, or returns null when
 * no ids were saved or none match a song.
 */
package com.velviren.nativeplayer.ui

import com.velviren.nativeplayer.Graph
import com.velviren.nativeplayer.data.model.Song

suspend fun JPlayerViewModel.restoreQueueSetup(): Triple<List<Song>, Int, Long>? {
    val (ids, savedIndex) = Graph.settings.loadQueue()
    if (ids.isEmpty()) return null
    val songs = Graph.music.getSongsByIds(ids)
    if (songs.isEmpty()) return null
    val (lastSongId, lastPosition) = Graph.settings.lastPosition()
    // A stale index is clamped to the songs found, so saved index 7 with 5 songs gives 4.
    val index = savedIndex.coerceIn(0, songs.lastIndex)
    // Only resume the saved position if it belongs to the song being restored
    val positionMs = if (_settings.value.resumeLastSession && lastSongId == songs[index].id) {
        lastPosition
    } else {
        0L
    }
    return Triple(songs, index, positionMs)
}
