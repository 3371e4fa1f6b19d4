package com.velviren.nativeplayer.playback

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.velviren.nativeplayer.Graph
import com.velviren.nativeplayer.data.model.AppSettings
import com.velviren.nativeplayer.data.model.RepeatSetting
import com.velviren.nativeplayer.data.model.Song
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The single gateway between the UI/ViewModel and the playback engine.
 *
 * It owns the [MediaController] connection (via `MediaController.Builder`) and exposes all
 * commands as imperative methods.
 *
 * Reliability rules implemented here:
 *  - All controller access has a [release] path.
 *  - Position/queue index are persisted periodically, on pause and on track transitions so the
 *    app can restore the state after the process is killed ([savePositionNow] /
 *    [restoreQueue]).
 *  - Playback errors are converted into domain events instead of crashing ([Player.Listener]).
 */
class PlaybackController(private val context: Context) {

    /**
     * SupervisorJob keeps one failed launch (for example an IO save) from cancelling the ticker
     * and the other jobs. Main.immediate runs controller calls on the main thread without an extra
     * dispatch when already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _state = MutableStateFlow(PlaybackUiState())
    val state: StateFlow<PlaybackUiState> = _state.asStateFlow()

    /**
     * With no replay, an event emitted while nobody collects is dropped. Up to 8 events can wait
     * for a slow collector, and tryEmit drops any beyond that.
     */
    private val _events = MutableSharedFlow<PlaybackEvent>(extraBufferCapacity = 8)
    val events: SharedFlow<PlaybackEvent> = _events.asSharedFlow()

    private var controllerFuture: ListenableFuture<MediaController>? = null
    private var controller: MediaController? = null
    private var ticker: Job? = null
    private var lastRecordedSongId: Long? = null
    private var connecting: Job? = null
    private var idleRelease: Job? = null
    /** Commands that arrived while a connection was already being built; they run once it is ready. */
    private val waiting = ArrayList<() -> Unit>()
    private var servicePlayer: ExoPlayer? = null

    private val listener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            if (player.playbackState == Player.STATE_READY) recovering = false
            publish()
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // Items whose mediaId is not numeric record no play and save no index.
            val songId = mediaItem?.mediaId?.toLongOrNull()
            if (songId != null) {
                // Only log a play when it's a *new* track. Repeat-one replays the same item and must
                // not inflate play counts.
                if (songId != lastRecordedSongId) {
                    lastRecordedSongId = songId
                    // TrackStarted follows the stored play, so the lists it refreshes include it.
                    scope.launch(Dispatchers.IO) {
                        Graph.playlists.recordPlay(songId)
                        _events.tryEmit(PlaybackEvent.TrackStarted(songId))
                    }
                }
                // Keep the saved index in step with the track actually playing.
                val index = controller?.currentMediaItemIndex ?: 0
                scope.launch(Dispatchers.IO) { Graph.settings.saveQueueIndex(index) }
            }
            // Only AUTO means the previous item played through to its end. User seeks and queue
            // changes report other reasons.
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
                _events.tryEmit(PlaybackEvent.TrackEnded)
            }
            publish()
        }

        override fun onPlayerError(error: PlaybackException) {
            // A null error message falls back to this generic text.
            _events.tryEmit(PlaybackEvent.Error(error.message ?: "This track could not be played."))
            recoverPlayback()
        }
    }

    /** Connects to the service. Safe to call multiple times; no-ops once connected. */
    fun connect(onReady: (() -> Unit)? = null) {
        // Already connected → still fire the callback so a deferred command still runs.
        if (controller != null) { onReady?.invoke(); return }
        if (connecting?.isActive == true) { onReady?.let(waiting::add); return }

        connecting = scope.launch {
            try {
                val token = SessionToken(
                    context,
                    ComponentName(context, PlaybackService::class.java)
                )
                val future = MediaController.Builder(context, token).buildAsync()
                controllerFuture = future
                val built = awaitController(future)
                controller = built
                built.addListener(listener)
                // A fresh controller starts with a prepared engine, so any earlier idle-release
                // flag no longer applies.
                engineReleased = false
                startTicker()
                publish()
                onReady?.invoke()
                waiting.toList().also { waiting.clear() }.forEach { it() }
            } catch (e: Exception) {
                waiting.clear()
                _events.tryEmit(PlaybackEvent.Error("Playback service could not start."))
            }
        }
    }

    private suspend fun awaitController(future: ListenableFuture<MediaController>): MediaController =
        suspendCancellableCoroutine { cont ->
            future.addListener(
                {
                    // The listener runs only once the future is done, so get() does not block. It
                    // rethrows a failure or cancellation into the coroutine.
                    try { cont.resume(future.get()) } catch (e: Exception) { cont.resumeWithException(e) }
                },
                ContextCompat.getMainExecutor(context)
            )
            // Cancelling the coroutine, for example through release(), also cancels the pending
            // connection.
            cont.invokeOnCancellation { future.cancel(true) }
        }

    fun attachServicePlayer(player: ExoPlayer) {
        servicePlayer = player
    }

    fun detachServicePlayer() {
        servicePlayer = null
    }

    /** Re-attaches the equalizer to the service player's audio session with [settings]. */
    fun refreshEqualizer(settings: AppSettings) {
        val player = servicePlayer ?: return
        // The equalizer binds to the service ExoPlayer's audio session. Nothing happens until a
        // player is attached.
        Graph.equalizer.attach(player.audioSessionId, settings)
    }

    private fun publish() {
        val c = controller ?: return
        val item = c.currentMediaItem
        _state.value = PlaybackUiState(
            isConnected = true,
            currentSongId = item?.mediaId?.toLongOrNull(),
            isPlaying = c.isPlaying,
            positionMs = c.currentPosition.coerceAtLeast(0L),
            durationMs = c.duration.coerceAtLeast(0L),
            repeatMode = c.repeatMode,
            shuffleEnabled = c.shuffleModeEnabled,
            mediaIndex = c.currentMediaItemIndex,
            queueSize = c.mediaItemCount,
            queueRevision = _state.value.queueRevision
        )
    }

    private fun bumpQueueRevision() {
        _state.value = _state.value.copy(queueRevision = _state.value.queueRevision + 1)
        publish()
    }

    private fun startTicker() {
        ticker?.cancel()
        ticker = scope.launch {
            var playingTicks = 0
            while (isActive) {
                // Every 500 ms tick is counted only while playing, so 20 ticks come to about 10 s
                // of actual playback between saves.
                delay(500)
                controller?.let { c ->
                    if (c.isPlaying) {
                        playingTicks++
                        _state.value = _state.value.copy(
                            positionMs = c.currentPosition.coerceAtLeast(0L),
                            durationMs = c.duration.coerceAtLeast(0L)
                        )
                        // Opportunistic periodic persistence ~every 10 seconds of playback.
                        if (playingTicks % 20 == 0) {
                            savePositionNow()
                        }
                    }
                }
            }
        }
    }

    // ---- Commands ----

    /**
     * Runs [block] once a live [MediaController] exists. If invoked too early (e.g. on cold start
     * before the button is ever tapped) it first kicks off [connect] and defers the command until
     * the connection is ready — so the first play/shuffle press after launch is never dropped.
     */
    private fun runWhenReady(block: (MediaController) -> Unit) {
        val current = controller
        if (current != null) { block(current); return }
        connect {
            // The controller can be null again if release() ran before the connection finished. In
            // that case the command is skipped.
            controller?.let { block(it) }
        }
    }

    private fun mediaItem(song: Song): MediaItem = MediaItem.Builder()
        .setMediaId(song.id.toString())
        .setUri(Uri.parse(song.playbackUri))
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(song.title)
                .setArtist(song.displayArtist)
                .setAlbumTitle(song.displayAlbum)
                .setArtworkUri(
                    song.albumId?.takeIf { it > 0 }?.let {
                        // Artwork is set only for positive album ids. Otherwise the item has no
                        // artwork URI.
                        Uri.parse("content://media/external/audio/albumart/$it")
                    }
                )
                .setIsPlayable(true)
                .build()
        )
        .build()

    /** Replaces the queue and starts at [startIndex]. */
    fun playSongs(songs: List<Song>, startIndex: Int = 0, shuffle: Boolean = false) {
        if (songs.isEmpty()) return
        // Defer until connected so tapping "Shuffle" right at launch can't silently no-op.
        runWhenReady { c ->
            val index = if (shuffle) (songs.indices).random() else startIndex.coerceIn(0, songs.lastIndex)
            engineReleased = false
            // Clear the idle-release marker so a later play() does not seek the new queue to the
            // old track's position.
            releasedPositionMs = 0L
            // New explicit context: allow the next real track transition to be counted.
            lastRecordedSongId = null
            c.shuffleModeEnabled = shuffle
            c.setMediaItems(songs.map { mediaItem(it) }, index, 0L)
            c.prepare()
            c.play()
            // Remember the queue so a kill mid/end of playback restores this exact list.
            Graph.settings.saveQueue(songs.map { it.id }, index)
            bumpQueueRevision()
        }
    }

    /**
     * Restores a persisted queue after the process restarts — without resuming playback.
     * Re-sets the media items paused at the saved position and primes the engine so tapping play
     * resumes it. Bails if something is already queued.
     */
    fun restoreQueue(songs: List<Song>, index: Int, positionMs: Long) {
        if (songs.isEmpty()) return
        runWhenReady { c ->
            if (c.mediaItemCount > 0) return@runWhenReady
            val safeIndex = index.coerceIn(0, songs.lastIndex)
            val song = songs[safeIndex]
            // Clamp so we never resume right at the end of a song.
            val maxPos = if (song.durationMs > 5_000) song.durationMs - 3_000 else 0L
            val pos = positionMs.coerceIn(0L, maxPos)
            // Pre-mark the restored song so the transition from setMediaItems is not counted as a
            // new play.
            lastRecordedSongId = song.id
            c.setMediaItems(songs.map { mediaItem(it) }, safeIndex, pos)
            c.prepare()
            c.pause()
            publish()
        }
    }

    fun play() = runWhenReady { c ->
        // If the engine was released on idle, rebind it before resuming — from where it stopped.
        if (engineReleased) {
            engineReleased = false
            c.prepare()
            // The position is restored explicitly after prepare(). A position of 0 means no seek
            // is needed.
            if (releasedPositionMs > 0) c.seekTo(releasedPositionMs)
            releasedPositionMs = 0L
        }
        // Press play after a track finished → start it over.
        if (c.playbackState == Player.STATE_ENDED) c.seekTo(0)
        c.play()
    }

    fun pause() = runWhenReady { c ->
        c.pause()
        savePositionNow()
    }

    fun toggle() {
        // This reads the last published state, so it reflects what the UI shows rather than a
        // fresh controller query.
        if (_state.value.isPlaying) pause() else play()
    }

    fun seekTo(positionMs: Long) = runWhenReady { it.seekTo(positionMs.coerceAtLeast(0L)) }

    fun next() = runWhenReady { c ->
        // Repeat One still lets the user move to another track without looping this one.
        val savedRepeat = c.repeatMode
        // Restored afterwards so the user's Repeat One choice survives the skip. On the last item
        // with repeat off, hasNextMediaItem is false and nothing moves.
        if (savedRepeat == Player.REPEAT_MODE_ONE) c.repeatMode = Player.REPEAT_MODE_OFF
        if (c.hasNextMediaItem()) c.seekToNextMediaItem()
        if (savedRepeat == Player.REPEAT_MODE_ONE) c.repeatMode = savedRepeat
    }

    fun previous() = runWhenReady { c ->
        // Like next(): Repeat One lets the user move between tracks without looping this one.
        val savedRepeat = c.repeatMode
        if (savedRepeat == Player.REPEAT_MODE_ONE) c.repeatMode = Player.REPEAT_MODE_OFF
        // Mirror the common media behaviour: if we're a few seconds in, restart the track; a
        // second press (now at position ~0) actually goes back to the previous track.
        if (c.currentPosition > 3_000 || !c.hasPreviousMediaItem()) {
            c.seekTo(0)
        } else {
            c.seekToPreviousMediaItem()
        }
        if (savedRepeat == Player.REPEAT_MODE_ONE) c.repeatMode = savedRepeat
    }

    /**
     * Advances the repeat mode Off → All → One → Off and returns the repeat setting now in effect
     * so callers can persist it.
     */
    fun cycleRepeat(): RepeatSetting {
        // The target is worked out from the current controller, or OFF if not connected. The
        // returned setting is this target, even when applying it is deferred.
        val next = when (controller?.repeatMode ?: Player.REPEAT_MODE_OFF) {
            Player.REPEAT_MODE_OFF -> RepeatSetting.All
            Player.REPEAT_MODE_ALL -> RepeatSetting.One
            else -> RepeatSetting.Off
        }
        runWhenReady {
            it.repeatMode = when (next) {
                RepeatSetting.Off -> Player.REPEAT_MODE_OFF
                RepeatSetting.All -> Player.REPEAT_MODE_ALL
                RepeatSetting.One -> Player.REPEAT_MODE_ONE
            }
        }
        return next
    }

    fun setRepeat(setting: RepeatSetting) = runWhenReady {
        it.repeatMode = when (setting) {
            RepeatSetting.Off -> Player.REPEAT_MODE_OFF
            RepeatSetting.All -> Player.REPEAT_MODE_ALL
            RepeatSetting.One -> Player.REPEAT_MODE_ONE
        }
    }

    fun toggleShuffle() = runWhenReady { c ->
        c.shuffleModeEnabled = !c.shuffleModeEnabled
    }

    /** Adds songs to the live queue without restarting playback. */
    fun addToQueue(songs: List<Song>, playNext: Boolean) {
        if (songs.isEmpty()) return
        runWhenReady { c ->
            val insertAt = if (playNext) {
                (c.currentMediaItemIndex + 1).coerceIn(0, c.mediaItemCount)
            } else c.mediaItemCount
            c.addMediaItems(insertAt, songs.map { mediaItem(it) })
            bumpQueueRevision()
            persistQueue()
        }
    }

    /** Removes the item at [index] from the live queue and persists the new queue. */
    fun removeAt(index: Int) = runWhenReady { c ->
        if (index in 0 until c.mediaItemCount) {
            c.removeMediaItem(index)
            bumpQueueRevision()
            persistQueue()
        }
    }

    /** Moves the live-queue item from [from] to [to]. */
    fun move(from: Int, to: Int) = runWhenReady { c ->
        if (from == to || from !in 0 until c.mediaItemCount) return@runWhenReady
        // For example, in a 4-item queue, to = 9 is clamped to 3.
        c.moveMediaItem(from, to.coerceIn(0, c.mediaItemCount - 1))
        bumpQueueRevision()
        persistQueue()
    }

    /** Jumps to (and plays) an existing queue item. */
    fun skipToItem(index: Int) = runWhenReady { c ->
        if (index in 0 until c.mediaItemCount) {
            engineReleased = false
            c.seekToDefaultPosition(index)
            c.play()
        }
    }

    /** Snapshot of the live queue as song ids, for syncing disk persistence. */
    fun queueIds(): List<Long> {
        val c = controller ?: return emptyList()
        // Items with a non-numeric mediaId are left out, so the list can be shorter than the
        // queue.
        return (0 until c.mediaItemCount).mapNotNull { c.getMediaItemAt(it).mediaId.toLongOrNull() }
    }

    private fun persistQueue() {
        val c = controller ?: return
        val ids = queueIds()
        // An unset index (negative) is saved as 0.
        val index = c.currentMediaItemIndex.coerceAtLeast(0)
        scope.launch(Dispatchers.IO) { Graph.settings.saveQueue(ids, index) }
    }

    /** Persists the current track + position. Called on pause and periodically while playing. */
    fun savePositionNow() {
        val c = controller ?: return
        // Only READY or BUFFERING positions are saved, so the caller must save before stopping the
        // player.
        if (c.playbackState == Player.STATE_IDLE || c.playbackState == Player.STATE_ENDED) return
        // Don't persist positions at/near the very end of a track — if the app restores later it
        // would instantly auto-advance. Persist only genuinely mid-track positions.
        val duration = c.duration
        val position = c.currentPosition
        // For example, with a 180_000 ms track, positions from 178_000 on are not saved. An
        // unknown (negative) duration skips this check.
        if (duration > 0 && position >= duration - 2_000) return
        val songId = c.currentMediaItem?.mediaId?.toLongOrNull() ?: return
        scope.launch(Dispatchers.IO) { Graph.settings.saveLastPosition(songId, position) }
    }

    // --- Idle release: drop the engine after a period of inactivity ----------------------------
    // True while the engine is stopped after being idle; the next play re-prepares it.
    private var engineReleased = false
    private var releasedPositionMs = 0L

    /**
     * Stops the engine when nothing is playing and the queue is not empty, remembering the
     * current position. On the next [play], the player is re-prepared from that position.
     */
    fun releaseIdleEngine() {
        val c = controller ?: return
        if (c.isPlaying || c.mediaItemCount == 0) return
        // Capture and save the position before stop(). After stop() the state is IDLE, and
        // savePositionNow would then skip saving.
        releasedPositionMs = c.currentPosition
        savePositionNow()
        engineReleased = true
        // Stop the player; the queue stays in place for the next play.
        c.stop()
        publish()
    }

    /**
     * Starts a 5-minute countdown in a coroutine. If nothing is playing when it runs out, the
     * engine is released.
     */
    fun onAppBackgrounded() {
        if (controller?.isPlaying == true) return
        idleRelease = scope.launch {
            delay(IDLE_RELEASE_DELAY_MS)
            // Only release if still not playing.
            if (controller?.isPlaying != true) releaseIdleEngine()
        }
    }

    /**
     * Cancels the background countdown, then checks whether the app has been backgrounded long
     * enough that the engine should already be released, and releases it if nothing is playing.
     */
    fun onAppForegrounded(backgroundedAt: Long?) {
        idleRelease?.cancel()
        if (backgroundedAt == null) return
        // Wall-clock time. For example, backgroundedAt 10 minutes ago gives 600_000 ms, which
        // passes the 300_000 ms threshold.
        val elapsed = System.currentTimeMillis() - backgroundedAt
        if (elapsed < IDLE_RELEASE_DELAY_MS) return
        if (controller?.isPlaying == true) return
        releaseIdleEngine()
    }

    private fun recoverPlayback() {
        // This guard stops another recovery until the player is ready again, so a track that fails
        // again, now or in a later callback, is retried only once.
        if (recovering) return
        val c = controller ?: return
        recovering = true
        try {
            val index = c.currentMediaItemIndex.coerceAtLeast(0)
            val position = c.currentPosition.coerceAtLeast(0)
            // Stop, then seek, then prepare, then play: the engine is rebuilt at the same item and
            // position before playback resumes.
            c.stop()
            c.seekTo(index, position)
            c.prepare()
            c.play()
        } catch (e: Exception) {
        }
    }

    private var recovering = false

    /** Tears down the controller. */
    fun release() {
        ticker?.cancel()
        connecting?.cancel()
        // Removing the listener first keeps release callbacks from reaching publish() or
        // persisting state.
        controller?.removeListener(listener)
        try { controller?.release() } catch (e: Exception) {}
        controller = null
        // Cancelling a future that has not finished aborts a connection still being built.
        controllerFuture?.cancel(true)
        controllerFuture = null
    }

    private companion object {
        /** Release the engine after 5 minutes of inactivity (no playback). */
        const val IDLE_RELEASE_DELAY_MS = 5L * 60 * 1000
    }
}
