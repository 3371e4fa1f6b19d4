package com.velviren.nativeplayer.playback

/** Events the playback engine reports back. */
sealed interface PlaybackEvent {
    /** A song has started playing. */
    data class TrackStarted(val songId: Long) : PlaybackEvent

    /** The current track reached the end. */
    data object TrackEnded : PlaybackEvent

    /**
     * Playback failed, with message describing the failure.
     */
    data class Error(val message: String) : PlaybackEvent
}
