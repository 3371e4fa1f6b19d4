/*
 * Shows the queue in a modal bottom sheet that fills 85% of the height. It has a header with the
 * entry count and a close button, then either an empty-state message or a lazy list with one row
 * per entry. The sheet keeps no copy of the queue. Every tap is reported as an index into queue,
 * and the rows change only when the caller passes back an updated list. Row indexes come from
 * itemsIndexed, so they match the list as passed after each move or removal.
 */
package com.velviren.nativeplayer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velviren.nativeplayer.core.Formatters
import com.velviren.nativeplayer.data.model.Song
import com.velviren.nativeplayer.ui.theme.LocalPalette

/**
 * The play queue in order, with the entry at [currentIndex] marked. Tapping an entry calls
 * [onPlay] with its position; each row also moves the entry up or down ([onMove] from, to) and
 * removes it ([onRemove]). Positions are indexes into [queue].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QueueSheet(
    queue: List<Song>,
    currentIndex: Int,
    onDismiss: () -> Unit,
    onPlay: (Int) -> Unit,
    onRemove: (Int) -> Unit,
    onMove: (Int, Int) -> Unit,
) {
    val p = LocalPalette.current
    // skipPartiallyExpanded opens the sheet fully instead of stopping at half height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Opens scrolled to the current entry, so a long queue shows what is playing.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = currentIndex.coerceIn(0, (queue.size - 1).coerceAtLeast(0)))

    // Swiping the sheet away or tapping outside calls onDismiss, the same callback as the close
    // button.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        // Takes 0.85 of the available height. The header keeps its own size, and the list gets the
        // rest through weight(1f) below.
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.85f)) {
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Queue", Modifier.weight(1f), color = p.textPrimary, style = MaterialTheme.typography.titleLarge)
                // Counts entries, so a song queued twice counts twice.
                Text(Formatters.songCount(queue.size), color = p.textSecondary, style = MaterialTheme.typography.bodySmall)
                IconButton(onClick = onDismiss) { Icon(Icons.Rounded.Close, contentDescription = "Close") }
            }
            // An empty queue shows the placeholder in place of the list. EmptyState fills only the
            // width, so it sits at the top of the sheet.
            if (queue.isEmpty()) {
                EmptyState(Icons.AutoMirrored.Rounded.QueueMusic, "The queue is empty", "Play a song or add one to the queue.")
            } else {
                // weight(1f) bounds the list to the remaining height so it scrolls inside the
                // sheet. The remembered list state uses its initial index only on first
                // composition, so the list does not scroll to follow later track changes while the
                // sheet stays open.
                LazyColumn(Modifier.weight(1f), state = listState) {
                    // Not keyed by song id: the same song may be queued twice.
                    itemsIndexed(queue) { index, song ->
                        val current = index == currentIndex
                        // The current entry gets a tinted background, an equalizer icon in place
                        // of its number, and an accent, semi-bold title. If currentIndex is out of
                        // range, such as -1, no row is marked.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .background(if (current) p.accentMuted else Color.Transparent)
                                .clickable { onPlay(index) }
                                .padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            if (current) {
                                Icon(Icons.Rounded.GraphicEq, contentDescription = "Now playing", modifier = Modifier.size(20.dp), tint = p.accent)
                            } else {
                                // Other rows show their position counting from 1, e.g. index 0 as
                                // "1". The number sits in a fixed 20 dp column, matching the 20 dp
                                // icon, so titles line up.
                                Text(
                                    "${index + 1}",
                                    Modifier.width(20.dp),
                                    color = p.textSecondary,
                                    style = MaterialTheme.typography.labelSmall,
                                    maxLines = 1,
                                )
                            }
                            Spacer(Modifier.width(12.dp))
                            // Title and artist take the width between the number and the buttons
                            // and are cut to one line each.
                            Column(Modifier.weight(1f)) {
                                Text(
                                    song.title,
                                    color = if (current) p.accent else p.textPrimary,
                                    fontWeight = if (current) FontWeight.SemiBold else null,
                                    style = MaterialTheme.typography.bodyLarge,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                Text(
                                    song.displayArtist,
                                    color = p.textSecondary,
                                    style = MaterialTheme.typography.bodySmall,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            // Move up sends (index, index - 1) and is disabled on the first row,
                            // so onMove never gets a target below 0.
                            IconButton(onClick = { onMove(index, index - 1) }, enabled = index > 0) {
                                Icon(Icons.Rounded.KeyboardArrowUp, contentDescription = "Move up")
                            }
                            // Move down is disabled on the last row, so the target never passes
                            // queue.lastIndex. With a single entry, both arrows are disabled.
                            IconButton(onClick = { onMove(index, index + 1) }, enabled = index < queue.lastIndex) {
                                Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = "Move down")
                            }
                            // Remove is always enabled, including on the current entry; what
                            // happens to playback then is up to onRemove.
                            IconButton(onClick = { onRemove(index) }) {
                                Icon(Icons.Rounded.Close, contentDescription = "Remove from queue", tint = p.textSecondary)
                            }
                        }
                    }
                }
            }
        }
    }
}
