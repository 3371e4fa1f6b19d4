// Stand-in for androidx.media3 (androidx.media3.session.MediaController), which is not served
// here. Part of a plain player engine that decodes nothing. The controller lives in the same
// process as the session: every Player call goes straight to the session's player, and the
// player's callbacks are passed on to the controller's listeners (with the controller as the
// `player` of onEvents). All on the main thread.
package androidx.media3.session

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Process
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.google.common.util.concurrent.SettableFuture
import java.util.concurrent.CopyOnWriteArrayList

/** A [Player] that controls the player of a [MediaSession]. */
class MediaController private constructor(
    val context: Context,
    /** The token this controller was built with. */
    val connectedToken: SessionToken,
    session: MediaSession,
) : Player {

    private var session: MediaSession? = session
    private val listeners = CopyOnWriteArrayList<Player.Listener>()

    /** The session's player while connected. */
    private val player: Player? get() = session?.player

    /** Passes the session player's callbacks on to this controller's listeners. */
    private val relay = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) =
            listeners.forEach { it.onEvents(this@MediaController, events) }
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) =
            listeners.forEach { it.onMediaItemTransition(mediaItem, reason) }
        override fun onPlayerError(error: PlaybackException) =
            listeners.forEach { it.onPlayerError(error) }
    }

    init {
        session.player.addListener(relay)
        session.attach(this)
    }

    /** True until [release], or until the session is released. */
    val isConnected: Boolean get() = session != null

    /** Detaches from the session; the session's player keeps running. Listeners hear no more. */
    override fun release() {
        disconnect()
        listeners.clear()
    }

    internal fun disconnect() {
        val s = session ?: return
        session = null
        s.player.removeListener(relay)
        s.detach(this)
    }

    override fun addListener(listener: Player.Listener) {
        if (listener !in listeners) listeners.add(listener)
    }

    override fun removeListener(listener: Player.Listener) {
        listeners.remove(listener)
    }

    // ---- Forwarded to the session's player (defaults when disconnected) ----

    override val playbackState: Int get() = player?.playbackState ?: Player.STATE_IDLE
    override var playWhenReady: Boolean
        get() = player?.playWhenReady ?: false
        set(value) { player?.playWhenReady = value }
    override val isPlaying: Boolean get() = player?.isPlaying ?: false
    override var repeatMode: Int
        get() = player?.repeatMode ?: Player.REPEAT_MODE_OFF
        set(value) { player?.repeatMode = value }
    override var shuffleModeEnabled: Boolean
        get() = player?.shuffleModeEnabled ?: false
        set(value) { player?.shuffleModeEnabled = value }
    override val playerError: PlaybackException? get() = player?.playerError
    override val currentPosition: Long get() = player?.currentPosition ?: 0L
    override val duration: Long get() = player?.duration ?: C.TIME_UNSET
    override val mediaItemCount: Int get() = player?.mediaItemCount ?: 0
    override val currentMediaItem: MediaItem? get() = player?.currentMediaItem
    override val currentMediaItemIndex: Int get() = player?.currentMediaItemIndex ?: 0
    override val nextMediaItemIndex: Int get() = player?.nextMediaItemIndex ?: C.INDEX_UNSET
    override val previousMediaItemIndex: Int get() = player?.previousMediaItemIndex ?: C.INDEX_UNSET
    override val mediaMetadata: MediaMetadata get() = player?.mediaMetadata ?: MediaMetadata.EMPTY

    override fun getMediaItemAt(index: Int): MediaItem =
        player?.getMediaItemAt(index) ?: throw IndexOutOfBoundsException("Not connected: no item $index")

    override fun prepare() { player?.prepare() }
    override fun stop() { player?.stop() }
    /** As a session does for a controller's play: an idle player is prepared, an ended one starts over. */
    override fun play() {
        val p = player ?: return
        if (p.playbackState == Player.STATE_IDLE) p.prepare()
        else if (p.playbackState == Player.STATE_ENDED) p.seekToDefaultPosition()
        p.play()
    }
    override fun pause() { player?.pause() }
    override fun seekTo(mediaItemIndex: Int, positionMs: Long) { player?.seekTo(mediaItemIndex, positionMs) }
    override fun seekTo(positionMs: Long) { player?.seekTo(positionMs) }
    override fun seekToNextMediaItem() { player?.seekToNextMediaItem() }
    override fun seekToPreviousMediaItem() { player?.seekToPreviousMediaItem() }
    override fun setMediaItems(mediaItems: List<MediaItem>, startIndex: Int, startPositionMs: Long) {
        player?.setMediaItems(mediaItems, startIndex, startPositionMs)
    }
    override fun addMediaItems(index: Int, mediaItems: List<MediaItem>) { player?.addMediaItems(index, mediaItems) }
    override fun removeMediaItems(fromIndex: Int, toIndex: Int) { player?.removeMediaItems(fromIndex, toIndex) }
    override fun moveMediaItem(currentIndex: Int, newIndex: Int) { player?.moveMediaItem(currentIndex, newIndex) }

    override fun toString(): String = "MediaController($connectedToken, connected=$isConnected)"

    /**
     * Builds a controller for the session named by [token]. The future completes on the main
     * thread once that session exists (at once if it already does, else when it is built) and
     * its service's onGetSession accepts the controller; it fails if onGetSession returns null.
     */
    class Builder(private val context: Context, private val token: SessionToken) {

        fun buildAsync(): ListenableFuture<MediaController> {
            val future = SettableFuture.create<MediaController>()
            val main = Handler(Looper.getMainLooper())
            lateinit var waiter: SessionRegistry.Waiter
            waiter = SessionRegistry.Waiter(token) { session ->
                // Posted, so that a session found while its service is still in onCreate is only
                // asked for once onCreate has finished.
                main.post { connect(session, future) { SessionRegistry.await(waiter) } }
            }
            SessionRegistry.await(waiter)
            future.addListener({ if (future.isCancelled) SessionRegistry.cancel(waiter) }, MoreExecutors.directExecutor())
            return future
        }

        private fun connect(session: MediaSession, future: SettableFuture<MediaController>, waitAgain: () -> Unit) {
            if (future.isDone) return
            // Released since it was found (for example the service stopped): wait for the next one.
            if (session.isReleased) { waitAgain(); return }
            val info = MediaSession.ControllerInfo(context.packageName, Process.myUid())
            val service = session.owner as? MediaSessionService
            val granted = if (service != null) service.onGetSession(info) else session
            when {
                granted == null -> future.setException(
                    SecurityException("${token.serviceName} did not give a session to the controller"),
                )
                granted.isReleased -> waitAgain()
                else -> {
                    val controller = MediaController(context, token, granted)
                    if (!future.set(controller)) controller.release()
                }
            }
        }
    }
}
