/*
 * Turns a per-song key function into an index-based one by passing items[index] to it.
 */
package com.velviren.nativeplayer.ui.screens

import com.velviren.nativeplayer.data.model.Song

@Suppress("FunctionName")
internal fun SongsListItemKey(
    items: List<Song>,
    key: ((item: Song) -> Any)
): (Int) -> Any =
    { index: Int -> key(items[index]) }
