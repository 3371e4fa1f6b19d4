/*
 * Shows a full-height bottom sheet for picking songs to add to a playlist, and passes the chosen
 * ids to onAdd. The query, the sort order and the selection are local remembered state. The
 * visible list is recomputed from these and from the inputs. Tapping a row toggles its id in the
 * selection. The bottom button hands that selection to the caller. The sheet does not close itself
 * or clear the selection after onAdd, and closing goes through onDismiss, so the caller decides
 * what happens next.
 */
package com.velviren.nativeplayer.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PlaylistAddCheck
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velviren.nativeplayer.data.model.Song
import com.velviren.nativeplayer.data.model.SongSort
import com.velviren.nativeplayer.ui.theme.LocalPalette

/** Bulk add: checkbox multi-select over the songs not already in the
 *  playlist (already-members are excluded up front so "added" is never
 *  duplicated), with a client-side search. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddSongsSheet(
    existingIds: Set<Long>,
    songs: List<Song>,
    onDismiss: () -> Unit,
    onAdd: (List<Long>) -> Unit,
) {
    val p = LocalPalette.current
    var query by remember { mutableStateOf("") }
    // Holds ids rather than Song objects, so a choice survives changes to the query or sort. A
    // song hidden by the current search stays selected, is still counted in the header and is
    // still passed to onAdd.
    var selected by remember { mutableStateOf<Set<Long>>(emptySet()) }
    var sort by remember { mutableStateOf(SongSort.Title) }
    // With partial expansion skipped, the sheet opens straight to full height instead of stopping
    // at a half-height position first.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The list is only rebuilt when the query, the songs, the existing ids or the sort change.
    // Toggling checkboxes does not refilter or resort. For example, typing " Beat " becomes
    // "beat", which keeps any song whose title, artist or album contains it, such as the title
    // "Heartbeat".
    val list = remember(query, songs, existingIds, sort) {
        // Trimming and lowercasing once means case and surrounding spaces are ignored. A query of
        // only spaces becomes empty, and then every song not already in the playlist is shown.
        val q = query.trim().lowercase()
        songs.filter { s ->
            s.id !in existingIds &&
                (q.isEmpty() ||
                    s.title.lowercase().contains(q) ||
                    s.displayArtist.lowercase().contains(q) ||
                    s.displayAlbum.lowercase().contains(q))
        }.sortSongs(sort)
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.92f),
        ) {
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Add songs", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                Text(
                    "${selected.size} selected",
                    color = p.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Rounded.Close, null)
                }
            }

            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Search") },
                    leadingIcon = { Icon(Icons.Rounded.Search, null) },
                    singleLine = true,
                )
                // The sort button may report null, and a null choice falls back to sorting by
                // title, so sort is never null.
                SongSortButton(sort, { sort = it ?: SongSort.Title })
            }

            Spacer(Modifier.height(8.dp))

            // Only the non-empty branch is weighted to fill the leftover height, which keeps the
            // Add button below a scrollable list. An empty list shows one of two messages: "Every
            // song is here" when the query is blank, and "No matches" otherwise.
            when {
                list.isEmpty() ->
                    EmptyState(
                        icon = Icons.Rounded.PlaylistAddCheck,
                        title = if (query.isBlank()) "Every song is here" else "No matches",
                        message =
                            if (query.isBlank()) "All the songs in your library are already in this playlist."
                            else "Try a different title, artist or album.",
                    )
                else ->
                    LazyColumn(Modifier.weight(1f)) {
                        // Keying rows by song id keeps each row's identity stable when sorting or
                        // filtering reorders the list.
                        items(list, key = { it.id }) { s ->
                            val checked = s.id in selected
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // This builds a new set instead of mutating the old one,
                                        // so the state write triggers recomposition. The checked
                                        // value read for this row decides whether the id is
                                        // removed or added.
                                        selected = if (checked) selected - s.id else selected + s.id
                                    }
                                    .padding(horizontal = 16.dp, vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Artwork(s, size = 44.dp, cornerRadius = 9.dp)
                                Spacer(Modifier.width(12.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        s.title,
                                        color = p.textPrimary,
                                        style = MaterialTheme.typography.bodyLarge,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                    Text(
                                        s.displayArtist,
                                        color = p.textSecondary,
                                        style = MaterialTheme.typography.bodySmall,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                                // With a null callback the checkbox only displays state. Taps
                                // anywhere on the row go through the row's clickable, so there is
                                // a single toggle path.
                                Checkbox(checked = checked, onCheckedChange = null)
                            }
                        }
                    }
            }

            // The button is disabled while nothing is selected, so onAdd is never called with an
            // empty list. The ids come out in the order they were ticked, because adding to a
            // Kotlin set keeps insertion order.
            Button(
                onClick = { onAdd(selected.toList()) },
                enabled = selected.isNotEmpty(),
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(16.dp)
                        .height(50.dp),
            ) {
                // The label counts the selection. One selected song gives "Add 1 song", three give
                // "Add 3 songs", and none gives "Select songs".
                Text(
                    if (selected.isEmpty()) "Select songs" else "Add ${selected.size} " +
                        if (selected.size == 1) "song" else "songs",
                )
            }
        }
    }
}
