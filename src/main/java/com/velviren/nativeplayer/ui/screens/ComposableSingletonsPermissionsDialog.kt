/*
 * Keeps fixed composable lambdas that each draw one Text label, held in an object so every caller
 * reuses the same instances.
 */
package com.velviren.nativeplayer.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsPermissionsDialog {
    internal val doneButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Done")
    }

    internal val appSettingsButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "App settings")
    }

    /**
     * Unlike the button labels, this lambda has no RowScope receiver, so it fits plain composable
     * slots.
     */
    internal val permissionsTitle: @Composable () -> Unit = {
        Text(text = "Permissions")
    }

    internal val allowButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Allow")
    }
}
