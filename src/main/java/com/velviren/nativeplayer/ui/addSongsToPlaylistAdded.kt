/*
 * Suspending passthrough that sends a playlist id and song ids to Graph.playlists and returns its
 * Int unchanged.
 */
package com.velviren.nativeplayer.ui

import com.velviren.nativeplayer.Graph

suspend fun addSongsToPlaylistAdded(playlistId: Long, songIds: List<Long>): Int = Graph.playlists.addSongsToPlaylist(playlistId, songIds)
