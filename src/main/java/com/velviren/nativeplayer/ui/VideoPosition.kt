/*
 * Stores a video's playback position in milliseconds, running the update on the IO dispatcher.
 */
package com.velviren.nativeplayer.ui

import com.velviren.nativeplayer.Graph
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveVideoPosition(videoId: Long, positionMs: Long) {
    withContext(Dispatchers.IO) { Graph.videos.updateVideoPosition(videoId, positionMs) }
}
