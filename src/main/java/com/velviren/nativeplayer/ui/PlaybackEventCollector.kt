/*
 * Routes playback events to the view model: errors post messages, and track starts refresh smart
 * lists.
 */
package com.velviren.nativeplayer.ui

import com.velviren.nativeplayer.playback.PlaybackEvent
import kotlinx.coroutines.flow.FlowCollector

class PlaybackEventCollector(private val model: JPlayerViewModel) : FlowCollector<PlaybackEvent> {
    override suspend fun emit(event: PlaybackEvent) {
        when (event) {
            is PlaybackEvent.Error -> model._messages.tryEmit(event.message)
            is PlaybackEvent.TrackStarted -> model.refreshSmartLists()
            PlaybackEvent.TrackEnded -> {
                // Sleep ends here only when it is set to stop at end of track.
                if (model._sleep.value.endOfTrack) model.finishSleep()
            }
        }
    }
}
