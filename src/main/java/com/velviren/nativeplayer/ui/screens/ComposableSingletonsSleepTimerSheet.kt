/*
 * Holds the sleep timer sheet's fixed labels as shared composable lambdas, created once and passed
 * into slots by reference.
 */
package com.velviren.nativeplayer.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the sleep timer sheet.
object ComposableSingletonsSleepTimerSheet {
    /**
     * The RowScope receiver fits row-based slots such as button content, unlike the title and 60
     * min labels, which take no receiver.
     */
    internal val closeButtonText: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    internal val sleepTimerTitle: @Composable () -> Unit = {
        Text("Sleep timer")
    }

    internal val sixtyMinutesText: @Composable () -> Unit = {
        Text("60 min")
    }

    internal val endOfTrackButtonText: @Composable RowScope.() -> Unit = {
        Text("End of current track")
    }

    internal val turnOffButtonText: @Composable RowScope.() -> Unit = {
        Text("Turn off sleep timer")
    }
}
