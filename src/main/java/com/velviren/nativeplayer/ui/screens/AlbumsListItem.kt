/*
 * Renders one album row of a lazy list by index, showing artwork, the title, and a subtitle of
 * display artist and formatted song count, with a click that reports the album to onAlbum.
 */
package com.velviren.nativeplayer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.velviren.nativeplayer.core.Formatters
import com.velviren.nativeplayer.data.model.Album
import com.velviren.nativeplayer.ui.components.Artwork

internal class AlbumsListItem(
  private val items: List<Album>,
  private val onAlbum: (Album) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(
    scope: LazyItemScope,
    index: Int
  ) {
    // Indexes the captured list directly, so the index must be within items or this throws.
    val album = items[index]
    // The click lambda is remembered under onAlbum and album together, so recomposition reuses it
    // until either changes.
    ListRow(
      leading = {
          Artwork(
            album = album,
            size = 52.dp,
            cornerRadius = 10.dp
          )
        },
      title = album.title,
      subtitle = "${album.displayArtist} · ${Formatters.songCount(album.songCount)}",
      onClick = remember(key1 = onAlbum, key2 = album) {
          {
            onAlbum(album)
          }
        }
    )
  }
}
