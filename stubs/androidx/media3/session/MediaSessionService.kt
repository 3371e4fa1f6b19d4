// Stand-in for androidx.media3 (androidx.media3.session.MediaSessionService), which is not served
// here. Part of a plain player engine that decodes nothing. Controllers do not bind to this
// service: a MediaSession registers itself in-process when built (see SessionRegistry), and a
// MediaController for this service's ComponentName asks onGetSession() when it connects.
package androidx.media3.session

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** A [Service] that hands its [MediaSession] to connecting controllers. */
abstract class MediaSessionService : Service() {

    /** The provider set with [setMediaNotificationProvider], or null. */
    var mediaNotificationProvider: MediaNotification.Provider? = null
        private set

    /**
     * Returns the session a controller described by [controllerInfo] may connect to, or null to
     * reject it. Called on the main thread when a MediaController for this service connects.
     */
    abstract fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession?

    fun setMediaNotificationProvider(mediaNotificationProvider: MediaNotification.Provider) {
        this.mediaNotificationProvider = mediaNotificationProvider
    }

    /** Controllers connect in-process, so there is nothing to bind to. */
    override fun onBind(intent: Intent?): IBinder? = null
}
