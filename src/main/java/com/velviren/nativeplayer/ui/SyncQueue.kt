/*
 * Fetches the songs for the given queue ids from the music repository.
 */
package com.velviren.nativeplayer.ui

import com.velviren.nativeplayer.Graph
import com.velviren.nativeplayer.data.model.Song

internal suspend fun syncQueueSongs(ids: List<Long>): List<Song> =
    Graph.music.getSongsByIds(ids)
