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

    /**
     * The audio session of this player, never [C.AUDIO_SESSION_ID_UNSET] once built. Setting it
     * reports [Player.Listener.onAudioSessionIdChanged]; setting [C.AUDIO_SESSION_ID_UNSET] makes
     * the player generate a new one.
     */
    var audioSessionId: Int

    /** The attributes given to the [Builder]. */
    val audioAttributes: AudioAttributes

    /** Builds the stand-in engine. Must be built and used on the main thread. */
    class Builder(private val context: Context) {
        private var audioAttributes: AudioAttributes = AudioAttributes.DEFAULT
        private var handleAudioFocus = false
        private var handleAudioBecomingNoisy = false
        private var wakeMode = C.WAKE_MODE_NONE
        private var built = false

        /**
         * With [handleAudioFocus] the player requests audio focus while it wants to play, pauses
         * for good on a permanent loss and holds playback during a transient loss.
         */
        fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean): Builder = apply {
            this.audioAttributes = audioAttributes
            this.handleAudioFocus = handleAudioFocus
        }

        /** When true, the player pauses on AudioManager.ACTION_AUDIO_BECOMING_NOISY while playing. */
        fun setHandleAudioBecomingNoisy(handleAudioBecomingNoisy: Boolean): Builder = apply {
            this.handleAudioBecomingNoisy = handleAudioBecomingNoisy
        }

        /** [C.WAKE_MODE_LOCAL] / [C.WAKE_MODE_NETWORK] hold a partial wake lock while playing. */
        fun setWakeMode(wakeMode: Int): Builder = apply { this.wakeMode = wakeMode }

        fun build(): ExoPlayer {
            check(!built) { "ExoPlayer.Builder.build() was already called" }
            built = true
            return PlainExoPlayer(context, audioAttributes, handleAudioFocus, handleAudioBecomingNoisy, wakeMode)
        }
    }
}
