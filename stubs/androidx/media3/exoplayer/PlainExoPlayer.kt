// Stand-in for androidx.media3 (the engine behind androidx.media3.exoplayer.ExoPlayer), which is
// not served here. A plain player engine that decodes nothing: no audio or video is produced.
//
// What it does do:
//  - keeps the queue (media items, current item, shuffle order) and the repeat/shuffle modes;
//  - reads an item's duration with android.media.MediaMetadataRetriever when the item is opened
//    (on prepare() and on every move to another item while prepared); unknown = C.TIME_UNSET, and
//    a retriever that throws turns into onPlayerError with the player back in STATE_IDLE;
//  - advances the position with SystemClock.uptimeMillis() while playing, and posts the end of
//    the item on a main-Looper Handler, where it moves on by the repeat mode (AUTO / REPEAT);
//  - reports every change to its listeners, synchronously, at the end of the call that caused it.
package androidx.media3.exoplayer

import android.content.Context
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

internal class PlainExoPlayer(context: Context) : ExoPlayer {

    private val context: Context = context.applicationContext ?: context
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<Player.Listener>()
    private val audioManager: AudioManager? =
        this.context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    /** One queue slot. Slots are compared by identity, so the same MediaItem may be queued twice. */
    private class Entry(val item: MediaItem) {
        var durationMs: Long = C.TIME_UNSET
    }

    private val entries = ArrayList<Entry>()
    /** Play order while shuffle is on: the current entry first, then the others in random order. */
    private var shuffled = ArrayList<Entry>()
    private var current: Entry? = null

    private var state = Player.STATE_IDLE
    private var wantPlay = false
    private var repeat = Player.REPEAT_MODE_OFF
    private var shuffle = false
    private var error: PlaybackException? = null
    private var released = false
    override val audioSessionId: Int = generateAudioSessionId()

    /** Position at [anchorMs]; while playing, the position is this plus the time since then. */
    private var positionBaseMs = 0L
    private var anchorMs = now()

    // Bookkeeping of the change in progress, read when it is reported.
    private var timelineVersion = 0
    private var positionJumped = false
    private var repeatedItem = false

    private val itemEnded = Runnable { change(Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) { onItemEnded() } }

    // ---- Player state ----

    override val playbackState: Int get() = state

    override var playWhenReady: Boolean
        get() = wantPlay
        set(value) = change { wantPlay = value }

    override val isPlaying: Boolean
        get() = !released && wantPlay && state == Player.STATE_READY

    override var repeatMode: Int
        get() = repeat
        set(value) = change {
            require(value in Player.REPEAT_MODE_OFF..Player.REPEAT_MODE_ALL) { "Unknown repeat mode $value" }
            repeat = value
        }

    override var shuffleModeEnabled: Boolean
        get() = shuffle
        set(value) = change {
            if (shuffle != value) {
                shuffle = value
                if (value) reshuffle()
            }
        }

    override val playerError: PlaybackException? get() = error

    override val currentPosition: Long
        get() {
            val position = if (isPlaying) positionBaseMs + (now() - anchorMs) else positionBaseMs
            val duration = duration
            return if (duration != C.TIME_UNSET && position > duration) duration else position
        }

    override val duration: Long get() = current?.durationMs ?: C.TIME_UNSET

    override val mediaItemCount: Int get() = entries.size

    override val currentMediaItem: MediaItem? get() = current?.item

    override val currentMediaItemIndex: Int get() = indexOf(current).coerceAtLeast(0)

    override val nextMediaItemIndex: Int get() = indexOf(neighbour(+1, navigationRepeatMode()))

    override val previousMediaItemIndex: Int get() = indexOf(neighbour(-1, navigationRepeatMode()))

    override val mediaMetadata: MediaMetadata get() = current?.item?.mediaMetadata ?: MediaMetadata.EMPTY

    override fun getMediaItemAt(index: Int): MediaItem = entries[index].item

    override fun addListener(listener: Player.Listener) {
        if (!released && listener !in listeners) listeners.add(listener)
    }

    override fun removeListener(listener: Player.Listener) {
        listeners.remove(listener)
    }

    // ---- Commands ----

    override fun prepare() = change {
        if (state != Player.STATE_IDLE) return@change
        error = null
        if (current == null) state = Player.STATE_ENDED else open()
    }

    override fun stop() = change {
        // The queue and the position stay; the next prepare() opens the current item again.
        state = Player.STATE_IDLE
        error = null
    }

    override fun release() {
        if (released) return
        settle()
        released = true
        state = Player.STATE_IDLE
        handler.removeCallbacks(itemEnded)
        listeners.clear()
    }

    override fun seekTo(mediaItemIndex: Int, positionMs: Long) = change(Player.MEDIA_ITEM_TRANSITION_REASON_SEEK) {
        if (mediaItemIndex !in entries.indices) return@change
        val target = entries[mediaItemIndex]
        current = target
        positionBaseMs = startPosition(positionMs)
        positionJumped = true
        if (state != Player.STATE_IDLE) open()
    }

    override fun setMediaItems(mediaItems: List<MediaItem>, startIndex: Int, startPositionMs: Long) =
        change(Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) {
            entries.clear()
            mediaItems.mapTo(entries) { Entry(it) }
            timelineVersion++
            current = if (entries.isEmpty()) null else entries[startIndex.coerceIn(0, entries.lastIndex)]
            positionBaseMs = startPosition(startPositionMs)
            positionJumped = true
            reshuffle()
            if (state != Player.STATE_IDLE) openOrEnd()
        }

    override fun addMediaItems(index: Int, mediaItems: List<MediaItem>) =
        change(Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) {
            if (mediaItems.isEmpty()) return@change
            val added = mediaItems.map { Entry(it) }
            entries.addAll(index.coerceIn(0, entries.size), added)
            timelineVersion++
            if (current == null) {
                // The queue was empty: its first item becomes current.
                current = entries[0]
                positionBaseMs = 0L
                reshuffle()
                if (state != Player.STATE_IDLE) open()
            } else {
                // New entries go to random places after the current one in the shuffle order.
                val after = shuffled.indexOfFirst { it === current } + 1
                for (entry in added) shuffled.add(Random.nextInt(after, shuffled.size + 1), entry)
            }
        }

    override fun removeMediaItems(fromIndex: Int, toIndex: Int) =
        change(Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) {
            val from = fromIndex.coerceIn(0, entries.size)
            val to = toIndex.coerceIn(from, entries.size)
            if (from == to) return@change
            val removed = entries.subList(from, to).toList()
            entries.subList(from, to).clear()
            shuffled.removeAll { gone -> removed.any { it === gone } }
            timelineVersion++
            if (removed.none { it === current }) return@change
            // The current item went away: the item that took its place plays; if none did, the
            // queue has run out.
            positionBaseMs = 0L
            positionJumped = true
            when {
                entries.isEmpty() -> {
                    current = null
                    if (state != Player.STATE_IDLE) state = Player.STATE_ENDED
                }
                from < entries.size -> {
                    current = entries[from]
                    if (state != Player.STATE_IDLE) open()
                }
                else -> {
                    current = entries.last()
                    if (state != Player.STATE_IDLE) state = Player.STATE_ENDED
                }
            }
        }

    override fun moveMediaItem(currentIndex: Int, newIndex: Int) =
        change(Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) {
            if (currentIndex !in entries.indices) return@change
            val target = newIndex.coerceIn(0, entries.lastIndex)
            if (target == currentIndex) return@change
            entries.add(target, entries.removeAt(currentIndex))
            timelineVersion++
        }

    // ---- Playback ----

    /** Runs on the main Looper when the current item's position reaches its duration. */
    private fun onItemEnded() {
        val ended = current ?: return
        val duration = ended.durationMs
        // A stale post (the state changed since it was scheduled) does nothing.
        if (!isPlaying || duration == C.TIME_UNSET || positionBaseMs < duration) return
        val next = if (repeat == Player.REPEAT_MODE_ONE) ended else neighbour(+1, repeat)
        if (next == null) {
            state = Player.STATE_ENDED
            return
        }
        if (next === ended) repeatedItem = true
        current = next
        positionBaseMs = 0L
        positionJumped = true
        open()
    }

    /** Reads the current item and makes the player READY, or reports the failure and goes IDLE. */
    private fun open() {
        val entry = current ?: return
        try {
            entry.durationMs = readDurationMs(entry.item)
        } catch (e: Exception) {
            error = PlaybackException(
                "Source error: ${entry.item.localConfiguration?.uri} could not be opened (${e.message})",
                e,
                PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
            )
            state = Player.STATE_IDLE
            return
        }
        if (entry.durationMs != C.TIME_UNSET) positionBaseMs = positionBaseMs.coerceAtMost(entry.durationMs)
        state = Player.STATE_READY
    }

    private fun openOrEnd() {
        if (current == null) state = Player.STATE_ENDED else open()
    }

    /** The duration stored in the media, or C.TIME_UNSET. Throws when the media cannot be opened. */
    private fun readDurationMs(item: MediaItem): Long {
        val uri = item.localConfiguration?.uri ?: return C.TIME_UNSET
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            val value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            return value?.trim()?.toLongOrNull()?.takeIf { it > 0 } ?: C.TIME_UNSET
        } finally {
            try { retriever.release() } catch (_: Exception) {}
        }
    }

    private fun startPosition(positionMs: Long): Long =
        if (positionMs == C.TIME_UNSET) 0L else positionMs.coerceAtLeast(0L)

    // ---- Play order ----

    private fun order(): List<Entry> = if (shuffle) shuffled else entries

    private fun indexOf(entry: Entry?): Int =
        if (entry == null) C.INDEX_UNSET else entries.indexOfFirst { it === entry }

    /** User navigation treats repeat-one like repeat-off: it moves between items. */
    private fun navigationRepeatMode(): Int =
        if (repeat == Player.REPEAT_MODE_ONE) Player.REPEAT_MODE_OFF else repeat

    /** The entry [step] places away in play order; wraps only with REPEAT_MODE_ALL. */
    private fun neighbour(step: Int, mode: Int): Entry? {
        val entry = current ?: return null
        val order = order()
        var i = order.indexOfFirst { it === entry } + step
        if (i !in order.indices) {
            if (mode != Player.REPEAT_MODE_ALL || order.isEmpty()) return null
            i = Math.floorMod(i, order.size)
        }
        return order[i]
    }

    private fun reshuffle() {
        val rest = entries.filter { it !== current }.shuffled()
        shuffled = ArrayList(listOfNotNull(current) + rest)
    }

    // ---- Changes and their reports ----

    private fun now(): Long = SystemClock.uptimeMillis()

    /** Folds the time played so far into the position, so state changes start from here. */
    private fun settle() {
        positionBaseMs = currentPosition
        anchorMs = now()
    }

    private inline fun change(reason: Int = Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED, block: () -> Unit) {
        if (released) return
        settle()
        val before = Snapshot()
        block()
        anchorMs = now()
        handler.removeCallbacks(itemEnded)
        if (isPlaying) {
            val duration = duration
            if (duration != C.TIME_UNSET) handler.postDelayed(itemEnded, (duration - positionBaseMs).coerceAtLeast(0L))
        }
        report(before, reason)
    }

    private inner class Snapshot {
        val state = this@PlainExoPlayer.state
        val playWhenReady = wantPlay
        val isPlaying = this@PlainExoPlayer.isPlaying
        val repeat = this@PlainExoPlayer.repeat
        val shuffle = this@PlainExoPlayer.shuffle
        val current = this@PlainExoPlayer.current
        val metadata = mediaMetadata
        val timelineVersion = this@PlainExoPlayer.timelineVersion
        val error = this@PlainExoPlayer.error
    }

    private fun report(before: Snapshot, reason: Int) {
        val after = Snapshot()
        val transition = after.current !== before.current || repeatedItem
        val transitionReason = if (repeatedItem) Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT else reason
        val jumped = positionJumped
        repeatedItem = false
        positionJumped = false

        val events = ArrayList<Int>()
        if (after.timelineVersion != before.timelineVersion) events += Player.EVENT_TIMELINE_CHANGED
        if (transition) events += Player.EVENT_MEDIA_ITEM_TRANSITION
        if (after.metadata != before.metadata) events += Player.EVENT_MEDIA_METADATA_CHANGED
        if (jumped || transition) events += Player.EVENT_POSITION_DISCONTINUITY
        if (after.error !== before.error) events += Player.EVENT_PLAYER_ERROR
        if (after.state != before.state) events += Player.EVENT_PLAYBACK_STATE_CHANGED
        if (after.playWhenReady != before.playWhenReady) events += Player.EVENT_PLAY_WHEN_READY_CHANGED
        if (after.isPlaying != before.isPlaying) events += Player.EVENT_IS_PLAYING_CHANGED
        if (after.repeat != before.repeat) events += Player.EVENT_REPEAT_MODE_CHANGED
        if (after.shuffle != before.shuffle) events += Player.EVENT_SHUFFLE_MODE_ENABLED_CHANGED
        if (events.isEmpty()) return

        val newError = after.error
        for (l in listeners) {
            if (transition) l.onMediaItemTransition(after.current?.item, transitionReason)
            if (Player.EVENT_PLAYER_ERROR in events && newError != null) l.onPlayerError(newError)
        }
        val all = Player.Events(events)
        for (l in listeners) l.onEvents(this, all)
    }

    /** A fresh audio session from the platform, or a made-up non-zero one where it has none. */
    private fun generateAudioSessionId(): Int {
        val id = try { audioManager?.generateAudioSessionId() ?: 0 } catch (_: Throwable) { 0 }
        return if (id > 0) id else synchronized(PlainExoPlayer::class.java) { ++fallbackSessionId }
    }

    private companion object {
        var fallbackSessionId = 1000
    }
}
