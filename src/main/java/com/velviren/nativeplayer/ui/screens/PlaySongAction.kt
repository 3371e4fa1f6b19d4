/*
 * Click callback that plays the ordered list starting at the position of the first song equal to
 * the chosen one.
 */
package com.velviren.nativeplayer.ui.screens

import com.velviren.nativeplayer.data.model.Song
import com.velviren.nativeplayer.ui.JPlayerViewModel

internal class PlaySongAction(private val viewModel: JPlayerViewModel, private val ordered: List<Song>, private val song: Song) : Function0<Unit> {
  override fun invoke() {
    viewModel.playSongs(ordered, ordered.indexOf(song))
  }
}
