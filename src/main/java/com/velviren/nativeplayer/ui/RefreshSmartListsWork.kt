/*
 * Suspending wrapper that hands smart-list rebuilding to refreshSmartListsBlocking.
 */
package com.velviren.nativeplayer.ui

private suspend fun JPlayerViewModel.refreshSmartListsWork() = refreshSmartListsBlocking()
