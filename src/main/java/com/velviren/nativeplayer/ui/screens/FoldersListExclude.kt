/*
 * Close icon button for a folder row that, when tapped, passes the captured folder's path to
 * onExclude.
 */
package com.velviren.nativeplayer.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.velviren.nativeplayer.data.model.MusicFolder

internal class FoldersListExclude(
  private val onExclude: (String) -> Unit,
  private val folder: MusicFolder
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // Keying remember on onExclude and folder keeps one click lambda across recompositions until
    // either changes.
    IconButton(onClick = remember(key1 = onExclude, key2 = folder) {
          {
            onExclude(folder.path)
          }
        }) {
      // A null contentDescription leaves the close icon without an accessibility label.
      Icon(imageVector = Icons.Filled.Close, contentDescription = null)
    }
  }
}
