/*
 * Reloads the view model's stored state from Graph's settings, playlist, library and video
 * sources, one call after another on the caller's dispatcher.
 */
package com.velviren.nativeplayer.ui

import com.velviren.nativeplayer.Graph

internal suspend fun JPlayerViewModel.refreshAllWork() {
    _settings.value = Graph.settings.settings()
    _favorites.value = Graph.playlists.favoriteIds()
    _playlists.value = Graph.playlists.playlists()
    _excludedFolders.value = Graph.library.excludedFolders()
    _eqPresets.value = Graph.settings.equalizerPresets()
    _videos.value = Graph.videos.videos
    refreshSmartListsBlocking()
    _searchHistory.value = Graph.library.searchHistory()
}
