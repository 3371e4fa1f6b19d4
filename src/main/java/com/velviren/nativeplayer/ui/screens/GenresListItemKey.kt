/*
 * Turns a per-genre key function into an index-based one by passing items[index] to it.
 */
package com.velviren.nativeplayer.ui.screens

import com.velviren.nativeplayer.data.model.Genre

@Suppress("FunctionName")
internal fun GenresListItemKey(
    items: List<Genre>,
    key: ((item: Genre) -> Any)
): (Int) -> Any =
    { index: Int -> key(items[index]) }
