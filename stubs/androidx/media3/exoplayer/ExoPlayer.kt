// Stand-in for androidx.media3 (androidx.media3.exoplayer.ExoPlayer), which is not served here.
// A plain player engine that decodes nothing: it keeps a real queue and a clock-driven position,
// reads each item's duration with android.media.MediaMetadataRetriever, and moves on when an item
// reaches its end. See PlainExoPlayer for the behaviour.
package androidx.media3.exoplayer

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player

/** The engine-side [Player]: a [Player] that also owns an audio session. */
interface ExoPlayer : Player {

    /** The audio session of this player, never [C.AUDIO_SESSION_ID_UNSET] once built. */
    val audioSessionId: Int

    /**
     * Builds the stand-in engine. Must be built and used on the main thread. It produces no sound,
     * so audio focus, becoming noisy and the wake mode are only accepted.
     */
    class Builder(private val context: Context) {
        private var built = false

        fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean): Builder = this

        fun setHandleAudioBecomingNoisy(handleAudioBecomingNoisy: Boolean): Builder = this

        fun setWakeMode(wakeMode: Int): Builder = this

        fun build(): ExoPlayer {
            check(!built) { "ExoPlayer.Builder.build() was already called" }
            built = true
            return PlainExoPlayer(context)
        }
    }
}
