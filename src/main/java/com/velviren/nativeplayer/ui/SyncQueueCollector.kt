/*
 * Calls the view model's syncQueue for every value it receives, ignoring the value itself.
 */
package com.velviren.nativeplayer.ui

import kotlinx.coroutines.flow.FlowCollector

class SyncQueueCollector(private val model: JPlayerViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        model.syncQueue()
    }
}
