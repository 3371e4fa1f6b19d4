// Stand-in for androidx.media3 (androidx.media3.common.PlaybackException), which is not served here.
// Part of a plain player engine that decodes nothing.
package androidx.media3.common

/** A failure reported to [Player.Listener.onPlayerError]. */
open class PlaybackException(
    message: String?,
    cause: Throwable?,
    val errorCode: Int,
) : Exception(message, cause) {

    companion object {
        const val ERROR_CODE_IO_UNSPECIFIED: Int = 2000
    }
}
