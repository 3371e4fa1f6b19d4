/*
 * Hosts the Compose UI, themed from the view model's settings, and reports foreground and
 * background changes to the view model, handing the stop time back on the next start.
 */
package com.velviren.nativeplayer.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.velviren.nativeplayer.ui.theme.JPlayerTheme

class MainActivity : ComponentActivity() {
    private val viewModel: JPlayerViewModel by viewModels()

    /** When the app last left the foreground. */
    private var backgroundedAt: Long? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            // collectAsState recomposes the theme whenever settings emit a new value.
            val settings by viewModel.settings.collectAsState()
            JPlayerTheme(settings.theme, settings.amoled) {
                AppRoot(viewModel)
            }
        }
    }

    // Tells the view model when the app returns, with the time it went to the background.
    override fun onStart() {
        super.onStart()
        viewModel.onAppForegrounded(backgroundedAt)
        // Cleared so a later start without a stop in between passes null, not a stale time.
        backgroundedAt = null
    }

    override fun onStop() {
        // Wall-clock milliseconds, read on the next onStart.
        backgroundedAt = System.currentTimeMillis()
        viewModel.onAppBackgrounded()
        super.onStop()
    }
}
