/*
 * Turns a per-album content-type function into an index lookup over a fixed album list.
 */
package com.velviren.nativeplayer.ui.screens

import com.velviren.nativeplayer.data.model.Album

internal class AlbumsListContentType(
  private val contentType: (Album) -> Any?,
  private val items: List<Album>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
