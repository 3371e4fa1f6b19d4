package com.velviren.nativeplayer.ui.screens

import com.velviren.nativeplayer.data.model.Song

// Maps an item index to the key of the item at that index.
class PlaylistSongKey(private val key: (Song) -> Any, private val items: List<Song>) : Function1<Int, Any> {
  /**
   * index must lie within items, or the lookup throws IndexOutOfBoundsException.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
