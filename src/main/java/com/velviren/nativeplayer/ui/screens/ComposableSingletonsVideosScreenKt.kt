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
object ComposableSingletonsVideosScreenKt {
    /**
     * Screen readers announce the contentDescription for these icons.
     */
    internal val `lambda$_1891424792`: @Composable () -> Unit = {
        Icon(Icons.Rounded.ArrowBack, contentDescription = "Back")
    }

    internal val `lambda$485406985`: @Composable () -> Unit = {
        Icon(Icons.Rounded.Sort, contentDescription = "Sort")
    }

    internal val `lambda$1539983651`: @Composable RowScope.() -> Unit = {
        Text("Refresh")
    }

    internal val `lambda$_345965422`: @Composable RowScope.() -> Unit = {
        Text("Open app settings")
    }

    /**
     * Same back arrow as the first lambda but always white. The untinted one takes the ambient
     * content colour instead.
     */
    internal val `lambda$_148024043`: @Composable () -> Unit = {
        Icon(Icons.Rounded.ArrowBack, contentDescription = "Back", tint = Color.White)
    }
}
