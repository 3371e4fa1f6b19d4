/*
 * Saves a non-blank search query to the library, then reloads the search history into state, with
 * both store calls running on Dispatchers.IO.
 */
package com.velviren.nativeplayer.ui

import com.velviren.nativeplayer.Graph

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun JPlayerViewModel.rememberSearchWork(query: String) {
    if (query.isBlank()) return
    withContext(Dispatchers.IO) { Graph.library.addSearch(query) }
    _searchHistory.value = withContext(Dispatchers.IO) { Graph.library.searchHistory() }
}
