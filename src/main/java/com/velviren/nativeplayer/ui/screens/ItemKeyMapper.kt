/*
 * Turns a per-item key function into an index lookup over items.
 */
package com.velviren.nativeplayer.ui.screens

import com.velviren.nativeplayer.data.model.VideoItem

class ItemKeyMapper(private val key: (VideoItem) -> Any?, private val items: List<VideoItem>) :
    (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
