package com.velviren.nativeplayer.ui

import com.velviren.nativeplayer.Graph
import com.velviren.nativeplayer.data.model.Playlist

/**
 * Suspending passthrough that returns the playlists from Graph.playlists unchanged.
 * Adds no dispatcher switch of its own, unlike rememberSearchWork.
 */
suspend fun loadPlaylists(): List<Playlist> = Graph.playlists.playlists()
