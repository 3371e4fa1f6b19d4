// Stand-in for androidx.media3 (androidx.media3.common.Player), which is not served here.
// Part of a plain player engine that decodes nothing: the interface that both the stand-in
// ExoPlayer and MediaController implement. Only the members this project uses, plus the few
// convenience overloads that are written here in terms of the others.
package androidx.media3.common

/**
 * A player with a queue of [MediaItem]s. All calls and all listener callbacks happen on the main
 * thread.
 */
interface Player {

    /** One of [STATE_IDLE], [STATE_BUFFERING], [STATE_READY], [STATE_ENDED]. */
    val playbackState: Int

    /** Whether the player should play as soon as it is ready. */
    var playWhenReady: Boolean

    /** True while the position advances: [playWhenReady] and [STATE_READY]. */
    val isPlaying: Boolean

    /** One of [REPEAT_MODE_OFF], [REPEAT_MODE_ONE], [REPEAT_MODE_ALL]. */
    var repeatMode: Int

    var shuffleModeEnabled: Boolean

    /** The error that moved the player to [STATE_IDLE], or null. */
    val playerError: PlaybackException?

    /** Position in the current item, in milliseconds. */
    val currentPosition: Long

    /** Duration of the current item in milliseconds, or [C.TIME_UNSET] when unknown. */
    val duration: Long

    val mediaItemCount: Int

    /** The current item, or null when the queue is empty. */
    val currentMediaItem: MediaItem?

    /** Index of the current item in the queue (0 when the queue is empty). */
    val currentMediaItemIndex: Int

    /** Index of the item that a "next" command moves to, or [C.INDEX_UNSET]. */
    val nextMediaItemIndex: Int

    /** Index of the item that a "previous" command moves to, or [C.INDEX_UNSET]. */
    val previousMediaItemIndex: Int

    /** Metadata of the current item, or [MediaMetadata.EMPTY]. */
    val mediaMetadata: MediaMetadata

    fun getMediaItemAt(index: Int): MediaItem

    fun prepare()
    fun stop()
    fun release()

    /** Moves to item [mediaItemIndex] at [positionMs] ([C.TIME_UNSET] means its start). */
    fun seekTo(mediaItemIndex: Int, positionMs: Long)

    /** Replaces the queue, starting at [startIndex] and [startPositionMs]. */
    fun setMediaItems(mediaItems: List<MediaItem>, startIndex: Int, startPositionMs: Long)

    /** Inserts [mediaItems] before position [index] (clamped to the queue). */
    fun addMediaItems(index: Int, mediaItems: List<MediaItem>)

    /** Removes the items from [fromIndex] (inclusive) to [toIndex] (exclusive, clamped). */
    fun removeMediaItems(fromIndex: Int, toIndex: Int)

    /** Moves the item at [currentIndex] so that it ends up at [newIndex] (clamped). */
    fun moveMediaItem(currentIndex: Int, newIndex: Int)

    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)

    // ---- Convenience forms, written in terms of the members above ----

    fun play() { playWhenReady = true }
    fun pause() { playWhenReady = false }

    fun seekTo(positionMs: Long) = seekTo(currentMediaItemIndex, positionMs)
    fun seekToDefaultPosition() = seekTo(currentMediaItemIndex, C.TIME_UNSET)
    fun seekToDefaultPosition(mediaItemIndex: Int) = seekTo(mediaItemIndex, C.TIME_UNSET)

    fun hasNextMediaItem(): Boolean = nextMediaItemIndex != C.INDEX_UNSET
    fun hasPreviousMediaItem(): Boolean = previousMediaItemIndex != C.INDEX_UNSET

    fun seekToNextMediaItem() {
        val next = nextMediaItemIndex
        if (next != C.INDEX_UNSET) seekTo(next, C.TIME_UNSET)
    }

    fun seekToPreviousMediaItem() {
        val previous = previousMediaItemIndex
        if (previous != C.INDEX_UNSET) seekTo(previous, C.TIME_UNSET)
    }

    fun setMediaItem(mediaItem: MediaItem) = setMediaItems(listOf(mediaItem), 0, 0L)

    fun removeMediaItem(index: Int) = removeMediaItems(index, index + 1)

    /** The events of one change, handed to [Listener.onEvents]. */
    class Events(events: Collection<Int>) {
        private val flags: List<Int> = events.distinct()

        operator fun contains(event: Int): Boolean = event in flags

        override fun equals(other: Any?): Boolean = other is Events && other.flags.toSet() == flags.toSet()
        override fun hashCode(): Int = flags.toSet().hashCode()
        override fun toString(): String = "Events$flags"
    }

    /** Receives player changes. Every method does nothing unless overridden. */
    interface Listener {
        /** Called once after each change, after the specific callbacks, with every event it caused. */
        fun onEvents(player: Player, events: Events) {}
        fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {}
        fun onPlayerError(error: PlaybackException) {}
        fun onAudioSessionIdChanged(audioSessionId: Int) {}
    }

    companion object {
        const val STATE_IDLE: Int = 1
        const val STATE_BUFFERING: Int = 2
        const val STATE_READY: Int = 3
        const val STATE_ENDED: Int = 4

        const val REPEAT_MODE_OFF: Int = 0
        const val REPEAT_MODE_ONE: Int = 1
        const val REPEAT_MODE_ALL: Int = 2

        /** The same item started again (repeat). */
        const val MEDIA_ITEM_TRANSITION_REASON_REPEAT: Int = 0
        /** The previous item played to its end. */
        const val MEDIA_ITEM_TRANSITION_REASON_AUTO: Int = 1
        /** A seek moved to another item. */
        const val MEDIA_ITEM_TRANSITION_REASON_SEEK: Int = 2
        /** The queue changed (set, added to, removed from). */
        const val MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED: Int = 3

        const val EVENT_TIMELINE_CHANGED: Int = 0
        const val EVENT_MEDIA_ITEM_TRANSITION: Int = 1
        const val EVENT_PLAYBACK_STATE_CHANGED: Int = 4
        const val EVENT_PLAY_WHEN_READY_CHANGED: Int = 5
        const val EVENT_IS_PLAYING_CHANGED: Int = 7
        const val EVENT_REPEAT_MODE_CHANGED: Int = 8
        const val EVENT_SHUFFLE_MODE_ENABLED_CHANGED: Int = 9
        const val EVENT_PLAYER_ERROR: Int = 10
        const val EVENT_POSITION_DISCONTINUITY: Int = 11
        const val EVENT_MEDIA_METADATA_CHANGED: Int = 14
    }
}
