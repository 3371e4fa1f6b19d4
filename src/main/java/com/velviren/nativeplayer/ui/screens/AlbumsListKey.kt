/*
 * Maps a list index to that album's key through the given key function over a fixed list.
 */
package com.velviren.nativeplayer.ui.screens

import com.velviren.nativeplayer.data.model.Album

internal class AlbumsListKey(
  private val key: (Album) -> Any,
  private val items: List<Album>
) : (Int) -> Any {
  override fun invoke(index: Int): Any {
    return key(items[index])
  }
}
