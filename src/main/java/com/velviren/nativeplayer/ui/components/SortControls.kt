/*
 * Sorts song lists in memory by a chosen SongSort and provides a dropdown control for choosing
 * that sort. The caller owns the selected sort: it passes it to SongSortButton, which marks it
 * with a checkmark, receives the new choice through onSort, and applies it with sortSongs. The
 * only state kept here is whether the menu is open.
 */
package com.velviren.nativeplayer.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Sort
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.velviren.nativeplayer.data.model.Song
import com.velviren.nativeplayer.data.model.SongSort
import com.velviren.nativeplayer.ui.theme.LocalPalette

/** Applies [sort] in memory; a null sort keeps the given order. */
fun List<Song>.sortSongs(sort: SongSort?): List<Song> = let { songs -> when (sort) {
    // Returns the receiver list itself, not a sorted copy, so the input order is unchanged.
    null -> songs
    SongSort.Title -> songs.sortedBy { it.title.lowercase() }
    // Songs with the same artist are ordered by album and then by track number, so each album's
    // tracks stay together. All text keys are lowercased, so differences in case do not split a
    // group.
    SongSort.Artist -> songs.sortedWith(compareBy({ it.displayArtist.lowercase() }, { it.displayAlbum.lowercase() }, { it.track }))
    SongSort.Album -> songs.sortedWith(compareBy({ it.displayAlbum.lowercase() }, { it.track }, { it.title.lowercase() }))
    // These two sorts are descending, putting the newest and longest songs first. Kotlin's sorts
    // are stable, so songs with equal keys keep their input order.
    SongSort.DateAdded -> songs.sortedByDescending { it.dateAdded }
    SongSort.Duration -> songs.sortedByDescending { it.durationMs }
} }

/**
 * Sort control. With [label] null it's a compact icon button;
 * otherwise a text button showing [label]. [defaultLabel]
 * adds a leading entry that selects no sort (null).
 */
@Composable
fun SongSortButton(
    sort: SongSort?,
    onSort: (SongSort?) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    defaultLabel: String? = null,
    color: Color = LocalPalette.current.textPrimary,
) {
    val p = LocalPalette.current
    // Remembered per call site, so the open flag survives recomposition.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier, contentAlignment = Alignment.TopStart) {
        if (label == null) {
            // Only the icon-only button gives the icon a content description. In the text variant
            // the label carries the meaning.
            IconButton(onClick = { expanded = true }) {
                Icon(Icons.Rounded.Sort, contentDescription = "Sort", tint = color)
            }
        } else {
            TextButton(onClick = { expanded = true }) {
                Icon(Icons.Rounded.Sort, contentDescription = null, modifier = Modifier.size(18.dp), tint = p.accent)
                Spacer(Modifier.width(6.dp))
                Text(label, color = p.accent)
            }
        }
        // Dismissing the menu by tapping outside it only closes the menu and does not call onSort.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // This entry appears only when defaultLabel is given. Without it, a null sort can
            // still be passed in but can't be chosen from the menu, and no entry shows a
            // checkmark.
            if (defaultLabel != null) {
                DropdownMenuItem(
                    text = { Text(defaultLabel) },
                    onClick = { expanded = false; onSort(null) },
                    trailingIcon = { if (sort == null) Text("✓", color = p.accent) },
                )
            }
            // Menu order follows the enum's declaration order. Each item closes the menu before
            // reporting its choice.
            SongSort.entries.forEach { s ->
                DropdownMenuItem(
                    text = { Text(s.label) },
                    onClick = { expanded = false; onSort(s) },
                    trailingIcon = { if (s == sort) Text("✓", color = p.accent) },
                )
            }
        }
    }
}
