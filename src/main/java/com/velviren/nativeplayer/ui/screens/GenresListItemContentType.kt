/*
 * Turns a per-genre content type function into an index-based one by passing items[index] to it.
 */
package com.velviren.nativeplayer.ui.screens

import com.velviren.nativeplayer.data.model.Genre

@Suppress("FunctionName")
internal fun GenresListItemContentType(
    items: List<Genre>,
    contentType: ((item: Genre) -> Any?)
): (Int) -> Any? =
    { index: Int -> contentType(items[index]) }
