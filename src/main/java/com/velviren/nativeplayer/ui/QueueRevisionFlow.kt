/*
 * Maps each playback UI state from upstream to its queue revision, emitting one Int per state,
 * repeats included.
 */
package com.velviren.nativeplayer.ui

import com.velviren.nativeplayer.playback.PlaybackUiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class QueueRevisionFlow(private val upstream: Flow<PlaybackUiState>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect { state -> collector.emit(state.queueRevision) }
    }
}
