// Stand-in for androidx.media3 (androidx.media3.common.PlaybackException), which is not served here.
// Part of a plain player engine that decodes nothing.
package androidx.media3.common

/** A failure reported to [Player.Listener.onPlayerError]. */
open class PlaybackException(
    message: String?,
    cause: Throwable?,
    val errorCode: Int,
) : Exception(message, cause) {

    val errorCodeName: String
        get() = when (errorCode) {
            ERROR_CODE_UNSPECIFIED -> "ERROR_CODE_UNSPECIFIED"
            ERROR_CODE_IO_UNSPECIFIED -> "ERROR_CODE_IO_UNSPECIFIED"
            ERROR_CODE_IO_FILE_NOT_FOUND -> "ERROR_CODE_IO_FILE_NOT_FOUND"
            else -> "ERROR_CODE_$errorCode"
        }

    companion object {
        const val ERROR_CODE_UNSPECIFIED: Int = 1000
        const val ERROR_CODE_IO_UNSPECIFIED: Int = 2000
        const val ERROR_CODE_IO_FILE_NOT_FOUND: Int = 2005
    }
}
