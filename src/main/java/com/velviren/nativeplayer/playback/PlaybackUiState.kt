package com.velviren.nativeplayer.playback

import androidx.media3.common.Player

/** What the UI shows of the player, as published by [PlaybackController]. */
data class PlaybackUiState(
    val isConnected: Boolean = false,
    val currentSongId: Long? = null,
    val isPlaying: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val repeatMode: Int = Player.REPEAT_MODE_OFF,
    val shuffleEnabled: Boolean = false,
    val mediaIndex: Int = 0,
    val queueSize: Int = 0,
    val queueRevision: Int = 0,
)
