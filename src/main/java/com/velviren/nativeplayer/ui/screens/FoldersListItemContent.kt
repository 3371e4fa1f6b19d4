/*
 * Builds the per-index row lambda for a lazy list of music folders, showing the folder at
 * items[index] as a ListRow.
 */
package com.velviren.nativeplayer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.velviren.nativeplayer.data.model.MusicFolder

/**
 * The click lambda is remembered per onFolder and folder pair, an empty path shows as "Device
 * storage", and an index outside items throws.
 */
@Suppress("FunctionName")
internal fun FoldersListItemContent(
    items: List<MusicFolder>,
    onFolder: (MusicFolder) -> Unit,
    onExclude: (String) -> Unit
): @Composable (LazyItemScope.(index: Int) -> Unit) =
    { index: Int ->
        val folder = items[index]
        ListRow(
            leading = { FoldersListInitials(folder)() },
            title = folder.displayName,
            subtitle = folder.path.ifEmpty { "Device storage" },
            onClick = remember(onFolder, folder){ { onFolder(folder) } },
            trailing = { FoldersListExclude(onExclude, folder)() },
        )
    }
