/*
 * Turns a per-artist content-type function into an index lookup over a fixed artist list.
 */
package com.velviren.nativeplayer.ui.screens

import com.velviren.nativeplayer.data.model.Artist

internal class ArtistsListContentType(
  private val contentType: (Artist) -> Any?,
  private val items: List<Artist>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
