/*
 * Suspending passthrough that sends a playlist id to Graph.playlists for deletion, unchanged.
 */
package com.velviren.nativeplayer.ui

import com.velviren.nativeplayer.Graph

suspend fun deletePlaylistTask(id: Long) = Graph.playlists.deletePlaylist(id)
