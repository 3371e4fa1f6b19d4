package com.velviren.nativeplayer.playback

import android.content.Intent
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.velviren.nativeplayer.Graph
import com.velviren.nativeplayer.R
import com.velviren.nativeplayer.data.model.RepeatSetting

/**
 * Background media service exposing the shared player as a [MediaSession].
 *
 * It also bridges the player's audio session to [EqualizerController], so the equalizer and
 * loudness gain follow the session the player actually uses.
 */
class PlaybackService : MediaSessionService() {

    private var session: MediaSession? = null
    private var player: ExoPlayer? = null

    override fun onCreate() {
        super.onCreate()
        // The player handles audio focus itself and pauses when audio becomes noisy, such as
        // headphones being unplugged. The local wake mode keeps the CPU awake during playback.
        val player = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                /* handleAudioFocus = */ true,
            )
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_LOCAL)
            .build()
        this.player = player
        session = MediaSession.Builder(this, player).build()

        // Notification small icon.
        setMediaNotificationProvider(
            DefaultMediaNotificationProvider.Builder(this).build()
                .apply { setSmallIcon(R.drawable.ic_stat_music) },
        )

        player.addListener(object : Player.Listener {
            override fun onAudioSessionIdChanged(audioSessionId: Int) {
                // Session 0 means none is assigned yet, so nothing is attached. The settings are
                // read fresh on each change.
                if (audioSessionId != C.AUDIO_SESSION_ID_UNSET) {
                    Graph.equalizer.attach(audioSessionId, Graph.settings.settings())
                }
            }
        })

        val settings = Graph.settings.settings()

        // Repeat mode from settings.
        player.repeatMode = when (settings.repeatMode) {
            RepeatSetting.Off -> Player.REPEAT_MODE_OFF
            RepeatSetting.All -> Player.REPEAT_MODE_ALL
            RepeatSetting.One -> Player.REPEAT_MODE_ONE
        }

        // Hand the audio effects controller the session if it already exists.
        if (player.audioSessionId != C.AUDIO_SESSION_ID_UNSET) {
            Graph.equalizer.attach(player.audioSessionId, settings)
        }

        // Give the playback controller the service's player.
        Graph.playback.attachServicePlayer(player)
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Only stop the service if the player isn't set to play.
        if (player?.playWhenReady == false) {
            stopSelf()
        }
    }

    override fun onDestroy() {
        // The playback controller and the equalizer are let go before the player itself is
        // released below.
        Graph.playback.detachServicePlayer()
        Graph.equalizer.release()
        session?.release()
        session = null
        player?.release()
        player = null
        super.onDestroy()
    }
}
