/*
 * Turns a per-folder key function into an index-based one by passing items[index] to it.
 */
package com.velviren.nativeplayer.ui.screens

import com.velviren.nativeplayer.data.model.MusicFolder

@Suppress("FunctionName")
internal fun FoldersListItemKey(
    items: List<MusicFolder>,
    key: ((item: MusicFolder) -> Any)
): (Int) -> Any =
    { index: Int -> key(items[index]) }
