/*
 * Suspending task that asks the shared library to include the path given at construction.
 */
package com.velviren.nativeplayer.ui

import com.velviren.nativeplayer.Graph
import kotlinx.coroutines.CoroutineScope

class IncludeFolderTask(private val path: String) {
    suspend operator fun invoke(scope: CoroutineScope) {
        Graph.library.includeFolder(path)
    }
}
