/*
 * Cleanup for a player effect when it leaves composition: it first saves the player's current
 * position for this video to the view model, then releases the ExoPlayer.
 */
package com.velviren.nativeplayer.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

import com.velviren.nativeplayer.data.model.VideoItem
import com.velviren.nativeplayer.ui.JPlayerViewModel

class VideoPlayerDisposableEffect(
    private val viewModel: JPlayerViewModel,
    private val video: VideoItem,
    private val player: ExoPlayer
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.videoPosition(video.id, player.currentPosition)
        player.release()
    }
}
