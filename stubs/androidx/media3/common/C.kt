// Stand-in for androidx.media3 (androidx.media3.common.C), which is not served here. Part of a plain
// player engine that decodes nothing. Only the constants this project uses.
package androidx.media3.common

/** Shared constants. */
object C {
    /** An unknown or unset time, e.g. the duration of an item whose length could not be read. */
    const val TIME_UNSET: Long = Long.MIN_VALUE + 1

    /** An unset index. */
    const val INDEX_UNSET: Int = -1

    /** No audio session. */
    const val AUDIO_SESSION_ID_UNSET: Int = 0

    /** Audio usage: media playback (same value as android.media.AudioAttributes.USAGE_MEDIA). */
    const val USAGE_MEDIA: Int = android.media.AudioAttributes.USAGE_MEDIA

    /** Content type: music (same value as android.media.AudioAttributes.CONTENT_TYPE_MUSIC). */
    const val AUDIO_CONTENT_TYPE_MUSIC: Int = android.media.AudioAttributes.CONTENT_TYPE_MUSIC

    /** Content type: unknown. */
    const val AUDIO_CONTENT_TYPE_UNKNOWN: Int = android.media.AudioAttributes.CONTENT_TYPE_UNKNOWN

    /** Wake mode: a partial wake lock while playing. */
    const val WAKE_MODE_LOCAL: Int = 1
}
