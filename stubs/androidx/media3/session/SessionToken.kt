// Stand-in for androidx.media3 (androidx.media3.session.SessionToken), which is not served here.
// Part of a plain player engine that decodes nothing.
package androidx.media3.session

import android.content.ComponentName
import android.content.Context

/** Names the session of a [MediaSessionService]: the service's package and class. */
class SessionToken(context: Context, serviceComponent: ComponentName) {
    /** The application the token was made in; a controller only finds sessions of the same one. */
    internal val application: Context = context.applicationContext ?: context

    val packageName: String = serviceComponent.packageName
    val serviceName: String = serviceComponent.className

    override fun equals(other: Any?): Boolean =
        other is SessionToken && other.packageName == packageName && other.serviceName == serviceName

    override fun hashCode(): Int = 31 * packageName.hashCode() + serviceName.hashCode()

    override fun toString(): String = "SessionToken($packageName/$serviceName)"
}
