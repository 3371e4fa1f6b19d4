/*
 * Composable leading slot that draws a badge holding initials computed by Formatters from the
 * folder's display name.
 */
package com.velviren.nativeplayer.ui.screens

import androidx.compose.runtime.Composable

import com.velviren.nativeplayer.core.Formatters
import com.velviren.nativeplayer.data.model.MusicFolder

internal class FoldersListInitials(
  private val folder: MusicFolder
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    InitialsBadge(Formatters.initials(folder.displayName))
  }
}
