// Stand-in for androidx.media3 (androidx.media3.session.MediaNotification), which is not served
// here. Part of a plain player engine that decodes nothing: no notification is ever posted.
package androidx.media3.session

/** Namespace of the notification provider type that [MediaSessionService] accepts. */
class MediaNotification private constructor() {
    /** Supplies the media notification of a [MediaSessionService]. */
    interface Provider
}
