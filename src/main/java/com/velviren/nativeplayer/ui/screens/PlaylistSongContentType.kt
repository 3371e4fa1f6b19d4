package com.velviren.nativeplayer.ui.screens

import com.velviren.nativeplayer.data.model.Song

// Maps an item index to the content type of the item at that index.
class PlaylistSongContentType(private val contentType: (Song) -> Any?, private val items: List<Song>) : Function1<Int, Any?> {
  /**
   * Looks items up at call time, so index must lie within items.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
