/*
 * Holds fixed Compose content lambdas as fields of a singleton object, so each is built once and
 * the same instance is passed on every recomposition. The lambdas with a RowScope receiver match
 * Material button content slots. The others fit slots that take a plain composable, such as dialog
 * titles, text and icons. No state is shared between them, and call order doesn't matter.
 */
package com.velviren.nativeplayer.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.PlaylistAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Compose lambda cache for [PlaylistDetailScreen]. */
internal object ComposableSingletonsPlaylistDetailScreen {
    /**
     * Kept apart from cancelButtonText even though both show the same label, so each call site
     * gets its own instance.
     */
    val rowCancelButton: @Composable RowScope.() -> Unit = { Text("Cancel") }

    val playlistNameText: @Composable () -> Unit = { Text("Playlist name") }

    val deleteButtonText: @Composable RowScope.() -> Unit = { Text("Delete") }

    val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }

    val deletePlaylistTitle: @Composable () -> Unit = { Text("Delete playlist?") }

    val deletePlaylistMessage: @Composable () -> Unit = {
        Text("The playlist will be removed. Your music files are not affected.")
    }

    /**
     * The content description gives screen readers a label, since the icon has no visible text.
     */
    val backIcon: @Composable () -> Unit = { Icon(Icons.Rounded.ArrowBack, contentDescription = "Back") }

    val addSongsIcon: @Composable () -> Unit =
        {
            Icon(
                Icons.Rounded.PlaylistAdd,
                contentDescription = "Add songs",
            )
        }

    val renameIcon: @Composable () -> Unit =
        { Icon(Icons.Rounded.Edit, contentDescription = "Rename") }

    val deleteIcon: @Composable () -> Unit =
        { Icon(Icons.Rounded.Delete, contentDescription = "Delete") }

    val playButtonText: @Composable RowScope.() -> Unit = { Text("Play") }

    val shuffleButtonText: @Composable RowScope.() -> Unit = { Text("Shuffle") }

    /**
     * The icon's description is null because the Text beside it already labels the button, and the
     * end padding keeps the icon from touching that label.
     */
    val addSongsFilledTonalButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Rounded.PlaylistAdd,
            contentDescription = null,
            modifier = Modifier.padding(end = 8.dp),
        )
        Text("Add songs")
    }

    /**
     * The style is read from MaterialTheme each time the lambda composes, so it follows the
     * current theme instead of being fixed when the object is created.
     */
    val minusText: @Composable () -> Unit = {
        Text("\u2212", style = MaterialTheme.typography.titleLarge)
    }
}
