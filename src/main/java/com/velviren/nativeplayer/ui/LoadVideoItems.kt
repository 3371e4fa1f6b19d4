/*
 * Reads the video list currently held by Graph.videos and returns it unchanged.
 */
package com.velviren.nativeplayer.ui

import com.velviren.nativeplayer.Graph
import com.velviren.nativeplayer.data.model.VideoItem

private suspend fun loadVideoItems(): List<VideoItem> = Graph.videos.videos
