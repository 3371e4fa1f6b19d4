// Stand-in for androidx.media3 (androidx.media3.session.DefaultMediaNotificationProvider), which is
// not served here. Part of a plain player engine that decodes nothing: it only accepts its
// settings; no notification is ever posted.
package androidx.media3.session

import android.content.Context

/** The notification provider with the default layout; only the small icon is configurable here. */
class DefaultMediaNotificationProvider(val context: Context) : MediaNotification.Provider {

    /** No notification is drawn, so the icon is only accepted. */
    fun setSmallIcon(iconResId: Int) {}

    class Builder(private val context: Context) {
        fun build(): DefaultMediaNotificationProvider = DefaultMediaNotificationProvider(context)
    }
}
