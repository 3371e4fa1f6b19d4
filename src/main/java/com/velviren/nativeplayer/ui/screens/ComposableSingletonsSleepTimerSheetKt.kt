package com.velviren.nativeplayer.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the sleep timer sheet.
object ComposableSingletonsSleepTimerSheetKt {
    /**
     * The RowScope receiver matches Material3 button content slots. The lambdas without a receiver
     * fit plain slots such as a title.
     */
    internal val `lambda$_502579739`: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    internal val `lambda$262522540`: @Composable () -> Unit = {
        Text("Sleep timer")
    }

    /**
     * No receiver, so this goes in a plain slot, not inside a button's row.
     */
    internal val `lambda$_349222358`: @Composable () -> Unit = {
        Text("60 min")
    }

    internal val `lambda$_209148768`: @Composable RowScope.() -> Unit = {
        Text("End of current track")
    }

    internal val `lambda$_1241865449`: @Composable RowScope.() -> Unit = {
        Text("Turn off sleep timer")
    }
}
