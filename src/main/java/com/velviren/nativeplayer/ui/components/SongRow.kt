/*
 * Draws one tappable song row for lists. The row holds artwork, a two-line text column, an
 * optional heart, caller-supplied trailing content and an overflow button. Colours come from the
 * palette in LocalPalette, and text styles come from MaterialTheme typography. The caller decides
 * what a tap on the row and a tap on the overflow button do.
 */
package com.velviren.nativeplayer.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velviren.nativeplayer.core.Formatters
import com.velviren.nativeplayer.data.model.Song
import com.velviren.nativeplayer.ui.theme.LocalPalette

/**
 * One song: artwork, title, artist and duration. Tapping the row calls [onPlay]; the trailing
 * more button calls [onActions]. [trailingContent] sits between the text and that button.
 */
@Composable
fun SongRow(
    song: Song,
    onPlay: () -> Unit,
    isFavorite: Boolean = false,
    trailingContent: (@Composable () -> Unit)? = null,
    onActions: () -> Unit,
) {
    // Palette from the composition local; every colour in the row is read from it rather than from
    // the Material colour scheme.
    val p = LocalPalette.current
    // clickable is applied before padding, so the padded margin around the content is part of the
    // tap target too.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onPlay)
            .padding(start = 16.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Artwork(song, size = 48.dp, cornerRadius = 10.dp)
        Spacer(Modifier.width(12.dp))
        // The weight gives the text the leftover width, so long titles ellipsize instead of
        // pushing the buttons off the row.
        Column(Modifier.weight(1f)) {
            Text(
                song.title,
                color = p.textPrimary,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Artist and formatted duration form a single line that ellipsizes at its end, so a
            // long artist name hides the duration first.
            Text(
                "${song.displayArtist} · ${Formatters.duration(song.durationMs)}",
                color = p.textSecondary,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Shown only when the caller passes isFavorite = true; the default is false. The 8dp start
        // padding keeps the heart clear of the text column.
        if (isFavorite) {
            Icon(
                Icons.Rounded.Favorite,
                contentDescription = "Favorite",
                modifier = Modifier.padding(start = 8.dp).size(16.dp),
                tint = p.accent,
            )
        }
        trailingContent?.invoke()
        // This inner click target handles its own taps, so pressing the more button does not also
        // fire the row's onPlay.
        IconButton(onClick = onActions) {
            Icon(Icons.Rounded.MoreVert, contentDescription = "More actions", tint = p.textSecondary)
        }
    }
}
