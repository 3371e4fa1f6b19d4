/*
 * Turns a per-folder content type function into an index-based one by passing items[index] to it.
 */
package com.velviren.nativeplayer.ui.screens

import com.velviren.nativeplayer.data.model.MusicFolder

@Suppress("FunctionName")
internal fun FoldersListItemContentType(
    items: List<MusicFolder>,
    contentType: ((item: MusicFolder) -> Any?)
): (Int) -> Any? =
    { index: Int -> contentType(items[index]) }
