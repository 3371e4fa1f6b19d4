/*
 * Suspending passthrough that hands search-history clearing to Graph.library and adds no logic of
 * its own.
 */
package com.velviren.nativeplayer.ui

import com.velviren.nativeplayer.Graph

suspend fun clearSearchHistoryTask() = Graph.library.clearSearchHistory()
