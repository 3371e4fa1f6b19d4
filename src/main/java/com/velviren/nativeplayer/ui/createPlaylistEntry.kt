/*
 * Suspending passthrough that returns the Playlist Graph.playlists creates from the given name.
 */
package com.velviren.nativeplayer.ui

import com.velviren.nativeplayer.Graph
import com.velviren.nativeplayer.data.model.Playlist

suspend fun createPlaylistEntry(name: String): Playlist = Graph.playlists.createPlaylist(name)
