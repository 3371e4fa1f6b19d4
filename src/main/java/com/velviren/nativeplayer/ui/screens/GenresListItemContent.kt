/*
 * Builds the per-index row lambda for a lazy list of genres, showing the genre at items[index] as
 * a ListRow.
 */
package com.velviren.nativeplayer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.velviren.nativeplayer.core.Formatters
import com.velviren.nativeplayer.data.model.Genre

/**
 * The badge text and subtitle come from Formatters applied to the name and song count, and the
 * click lambda is remembered per onGenre and genre pair.
 */
@Suppress("FunctionName")
internal fun GenresListItemContent(
    items: List<Genre>,
    onGenre: (Genre) -> Unit
): @Composable (LazyItemScope.(index: Int) -> Unit) =
    { index: Int ->
        val genre = items[index]
        ListRow(
            leading = { InitialsBadge(Formatters.initials(genre.name)) },
            title = genre.name,
            subtitle = Formatters.songCount(genre.songCount),
            onClick = remember(onGenre, genre){ { onGenre(genre) } },
        )
    }
