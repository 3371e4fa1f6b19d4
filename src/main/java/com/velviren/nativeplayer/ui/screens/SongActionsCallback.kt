/*
 * Zero-argument callback that hands its held song to onSongActions when invoked.
 */
package com.velviren.nativeplayer.ui.screens

import com.velviren.nativeplayer.data.model.Song

internal class SongActionsCallback(private val onSongActions: (Song) -> Unit, private val song: Song) : Function0<Unit> {
  override fun invoke() {
    onSongActions(song)
  }
}
