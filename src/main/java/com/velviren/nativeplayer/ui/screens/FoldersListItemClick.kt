/*
 * Click handler bound to one folder; invoking it passes that folder to onFolder.
 */
package com.velviren.nativeplayer.ui.screens

import com.velviren.nativeplayer.data.model.MusicFolder

internal class FoldersListItemClick(
  private val onFolder: (MusicFolder) -> Unit,
  private val folder: MusicFolder
) : () -> Unit {
  override fun invoke() {
    onFolder(folder)
  }
}
