/*
 * Renders one artist row of a lazy list by index, with an initials badge, the display name, album
 * and song counts, and a click reporting the artist.
 */
package com.velviren.nativeplayer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.velviren.nativeplayer.core.Formatters
import com.velviren.nativeplayer.data.model.Artist

internal class ArtistsListItem(
  private val items: List<Artist>,
  private val onArtist: (Artist) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(
    scope: LazyItemScope,
    index: Int
  ) {
    // Indexes the captured list directly, so an out-of-range index throws.
    val artist = items[index]
    // The click lambda is remembered under onArtist and artist, so it is rebuilt only when one
    // changes.
    ListRow(
      leading = {
          InitialsBadge(initials = Formatters.initials(artist.displayName))
        },
      title = artist.displayName,
      subtitle = "${Formatters.count(artist.albumCount, "album")} · ${Formatters.songCount(artist.songCount)}",
      onClick = remember(key1 = onArtist, key2 = artist) {
          {
            onArtist(artist)
          }
        }
    )
  }
}
