/*
 * Suspending task that returns the library's excluded folders from the shared Graph.
 */
package com.velviren.nativeplayer.ui

import com.velviren.nativeplayer.Graph
import kotlinx.coroutines.CoroutineScope

class ExcludedFoldersTask {
    suspend operator fun invoke(scope: CoroutineScope) = Graph.library.excludedFolders()
}
