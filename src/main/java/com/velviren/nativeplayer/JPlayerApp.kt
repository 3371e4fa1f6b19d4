/*
 * Fills Graph with the app's shared objects at process start.
 */
package com.velviren.nativeplayer

import android.app.Application

class JPlayerApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Graph.init(this)
    }
}
