/*
 * Suspending passthrough that returns Graph.library's excluded folder paths unchanged.
 */
package com.velviren.nativeplayer.ui

import com.velviren.nativeplayer.Graph

suspend fun loadExcludedFolders(): List<String> = Graph.library.excludedFolders()
