/*
 * Suspending passthrough that sends a folder path to Graph.library's exclusion call, unchanged.
 */
package com.velviren.nativeplayer.ui

import com.velviren.nativeplayer.Graph

suspend fun excludeFolderTask(path: String) = Graph.library.excludeFolder(path)
