/*
 * Adapts a span function over VideoItem into the index-based form a lazy grid span callback takes,
 * passing the grid's span scope through unchanged.
 */
package com.velviren.nativeplayer.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.velviren.nativeplayer.data.model.VideoItem

class ItemSpanMapper(
    private val span: (LazyGridItemSpanScope, VideoItem) -> GridItemSpan,
    private val items: List<VideoItem>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, items[index])
}
