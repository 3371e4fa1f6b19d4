package com.velviren.nativeplayer.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Sort
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Shared composable lambdas used by the videos screen.
object ComposableSingletonsVideosScreen {
    /**
     * Screen readers announce the contentDescription for these icons.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.ArrowBack, contentDescription = "Back")
    }

    internal val sortIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Sort, contentDescription = "Sort")
    }

    internal val refreshButtonText: @Composable RowScope.() -> Unit = {
        Text("Refresh")
    }

    internal val openAppSettingsButtonText: @Composable RowScope.() -> Unit = {
        Text("Open app settings")
    }

    /**
     * Same back arrow as backIcon but always white. The untinted one takes the ambient
     * content colour instead.
     */
    internal val whiteBackIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.ArrowBack, contentDescription = "Back", tint = Color.White)
    }
}
