/*
 * Adapts a per-item content-type function into an index-based one by looking up each index in
 * items.
 */
package com.velviren.nativeplayer.ui.screens

import com.velviren.nativeplayer.data.model.VideoItem

class ItemContentTypeMapper(
    private val contentType: (VideoItem) -> Any?,
    private val items: List<VideoItem>
) :
    (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
