package com.velviren.nativeplayer.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsPermissionsDialogKt {
    internal val lambda_2083419461: @Composable RowScope.() -> Unit = {
        Text(text = "Done")
    }

    internal val lambda_1866719673: @Composable RowScope.() -> Unit = {
        Text(text = "App settings")
    }

    /**
     * Unlike the others, this takes no RowScope receiver, so it suits slots typed as plain
     * composable content.
     */
    internal val lambda_772141388: @Composable () -> Unit = {
        Text(text = "Permissions")
    }

    internal val lambda_558211761: @Composable RowScope.() -> Unit = {
        Text(text = "Allow")
    }
}
