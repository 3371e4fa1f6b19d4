/*
 * Turns a per-song content type function into an index-based one by passing items[index] to it.
 */
package com.velviren.nativeplayer.ui.screens

import com.velviren.nativeplayer.data.model.Song

@Suppress("FunctionName")
internal fun SongsListItemContentType(
    items: List<Song>,
    contentType: ((item: Song) -> Any?)
): (Int) -> Any? =
    { index: Int -> contentType(items[index]) }
