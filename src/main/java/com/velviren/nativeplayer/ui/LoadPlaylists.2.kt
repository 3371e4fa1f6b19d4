package com.velviren.nativeplayer.ui

import com.velviren.nativeplayer.Graph
import com.velviren.nativeplayer.data.model.Playlist

/**
 * Adds no dispatcher switch of its own, unlike rememberSearchWork.
 */
private suspend fun loadPlaylists(): List<Playlist> = Graph.playlists.playlists()
