/*
 * Maps a list index to that artist's key through the given key function over a fixed list.
 */
package com.velviren.nativeplayer.ui.screens

import com.velviren.nativeplayer.data.model.Artist

internal class ArtistsListKey(
  private val key: (Artist) -> Any,
  private val items: List<Artist>
) : (Int) -> Any {
  override fun invoke(index: Int): Any {
    return key(items[index])
  }
}
