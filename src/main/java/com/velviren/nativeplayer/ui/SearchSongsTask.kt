/*
 * Suspending task that runs the library's song search for the query given at construction.
 */
package com.velviren.nativeplayer.ui

import com.velviren.nativeplayer.Graph
import kotlinx.coroutines.CoroutineScope

class SearchSongsTask(private val query: String) {
    suspend operator fun invoke(scope: CoroutineScope) = Graph.library.searchSongs(query)
}
