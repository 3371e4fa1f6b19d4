package com.velviren.nativeplayer.ui

import android.app.Application

import com.velviren.nativeplayer.Graph
import com.velviren.nativeplayer.data.MediaStoreVideoQueries
import com.velviren.nativeplayer.data.model.VideoItem

// Rescans MediaStore, stores the result and returns the stored videos; any failure is wrapped in the Result.
internal suspend fun JPlayerViewModel.syncVideosWork(app: Application): Result<List<VideoItem>> = runCatching {
    // Storing comes first so the read on the next line returns the list after this scan.
    Graph.videos.syncVideos(MediaStoreVideoQueries.queryVideos(app, videoCollection()))
    Graph.videos.videos
}
