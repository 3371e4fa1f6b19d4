// Stand-in for androidx.media3 (session discovery), which is not served here. Part of a plain
// player engine that decodes nothing. Instead of binding to a service, controllers find sessions
// in this process-wide registry: a MediaSession registers itself when built and leaves when
// released; a MediaController waits here until a session for its SessionToken exists.
package androidx.media3.session

internal object SessionRegistry {

    /** A controller waiting for the session named by [token]. */
    class Waiter(val token: SessionToken, val onFound: (MediaSession) -> Unit)

    private val sessions = ArrayList<MediaSession>()
    private val waiters = ArrayList<Waiter>()

    private fun matches(session: MediaSession, token: SessionToken): Boolean =
        session.application === token.application && session.ownerName == token.serviceName

    fun register(session: MediaSession) {
        val found: List<Waiter>
        synchronized(this) {
            // A process has one Application. Entries made under another one are left over from an
            // earlier run in the same JVM (for example a previous Robolectric test), so they go.
            sessions.removeAll { it.application !== session.application || it.ownerName == session.ownerName }
            waiters.removeAll { it.token.application !== session.application }
            sessions.add(session)
            found = waiters.filter { matches(session, it.token) }
            waiters.removeAll(found)
        }
        found.forEach { it.onFound(session) }
    }

    fun unregister(session: MediaSession) {
        synchronized(this) { sessions.remove(session) }
    }

    /** Calls [waiter]'s onFound with the session for its token now, or when one registers. */
    fun await(waiter: Waiter) {
        val session: MediaSession?
        synchronized(this) {
            session = sessions.lastOrNull { matches(it, waiter.token) }
            if (session == null) waiters.add(waiter)
        }
        session?.let(waiter.onFound)
    }

    fun cancel(waiter: Waiter) {
        synchronized(this) { waiters.remove(waiter) }
    }
}
