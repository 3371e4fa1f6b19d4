// Stand-in for androidx.media3 (androidx.media3.session.MediaSession), which is not served here.
// Part of a plain player engine that decodes nothing. A session shares its player with the
// MediaControllers connected to it; it registers itself in-process (SessionRegistry) under the
// class name of the context it was built with, which for a MediaSessionService is the service
// class a SessionToken names.
package androidx.media3.session

import android.content.Context
import androidx.media3.common.Player
import java.util.concurrent.CopyOnWriteArrayList

/** Shares [player] with connected [MediaController]s. */
class MediaSession private constructor(
    context: Context,
    val player: Player,
) {
    internal val owner: Context = context
    internal val ownerName: String = context.javaClass.name
    internal val application: Context = context.applicationContext ?: context

    private val controllers = CopyOnWriteArrayList<MediaController>()

    var isReleased: Boolean = false
        private set

    /**
     * Disconnects every controller and stops being found by new ones. The player is not released:
     * it belongs to whoever built it.
     */
    fun release() {
        if (isReleased) return
        isReleased = true
        SessionRegistry.unregister(this)
        controllers.forEach { it.disconnect() }
        controllers.clear()
    }

    internal fun attach(controller: MediaController) {
        controllers.add(controller)
    }

    internal fun detach(controller: MediaController) {
        controllers.remove(controller)
    }

    override fun toString(): String = "MediaSession(owner=$ownerName)"

    class Builder(private val context: Context, private val player: Player) {
        /** Builds the session and makes it findable by controllers at once. */
        fun build(): MediaSession = MediaSession(context, player).also { SessionRegistry.register(it) }
    }

    /** Describes a connecting controller to [MediaSessionService.onGetSession]. */
    class ControllerInfo(val packageName: String, val uid: Int) {
        override fun toString(): String = "ControllerInfo($packageName, uid=$uid)"
    }
}
