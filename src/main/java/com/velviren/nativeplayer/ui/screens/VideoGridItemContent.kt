/*
 * Renders each lazy-grid cell as a VideoCard for the item at that index; a click calls onPlay with
 * that same item, and the grid scope goes unused.
 */
package com.velviren.nativeplayer.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import com.velviren.nativeplayer.data.model.VideoItem

class VideoGridItemContent(private val items: List<VideoItem>, private val onPlay: (VideoItem) -> Unit) :
    @Composable (LazyGridItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val video = items[index]
        VideoCard(item = video, onClick = { onPlay(video) })
    }
}
