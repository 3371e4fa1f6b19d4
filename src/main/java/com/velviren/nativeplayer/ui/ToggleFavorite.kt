/*
 * Toggles a song's favorite status through the playlists store and returns that call's Boolean.
 */
package com.velviren.nativeplayer.ui

import com.velviren.nativeplayer.Graph

private suspend fun toggleFavoriteSong(songId: Long): Boolean =
    Graph.playlists.toggleFavorite(songId)
