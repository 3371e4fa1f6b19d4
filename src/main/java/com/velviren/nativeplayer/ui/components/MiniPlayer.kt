/*
 * Draws the collapsed player bar purely from values the caller passes in; it keeps no state of its
 * own. The progress line shows position over duration, and the song's stored duration stands in
 * when the player reports none. Tapping the row of artwork and text opens the full player, while
 * the two icon buttons handle their own taps. Every recomposition with a new positionMs recomputes
 * the fraction.
 */
package com.velviren.nativeplayer.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velviren.nativeplayer.data.model.Song
import com.velviren.nativeplayer.ui.theme.LocalPalette

/**
 * Compact player above the navigation bar: a thin progress line, artwork, title and artist, and
 * play/pause and next buttons. Tapping anywhere else calls [onOpen].
 */
@Composable
fun MiniPlayer(
    song: Song,
    isPlaying: Boolean,
    positionMs: Long,
    durationMs: Long,
    onOpen: () -> Unit,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
) {
    val p = LocalPalette.current
    // A player duration of 0 or less (not known yet) falls back to the song's stored duration; the
    // floor of 1 avoids a division by zero.
    val total = (durationMs.takeIf { it > 0 } ?: song.durationMs).coerceAtLeast(1L)
    // Clamped to 0..1. Position 90 000 of 180 000 gives 0.5, and a position past the end gives 1.
    // When both durations are 0, total is 1, so any positive position shows a full bar.
    val fraction = (positionMs.toFloat() / total).coerceIn(0f, 1f)
    Surface(color = p.card, modifier = Modifier.fillMaxWidth()) {
        Column {
            // drawStopIndicator is empty, so no stop dot is drawn at the end of the 2 dp track.
            LinearProgressIndicator(
                progress = { fraction },
                modifier = Modifier.fillMaxWidth().height(2.dp),
                color = p.accent,
                trackColor = p.accentMuted,
                drawStopIndicator = {},
            )
            // The clickable covers the artwork and text. The icon buttons inside take their own
            // clicks, so play/pause and next do not also open the player.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onOpen)
                    .padding(start = 12.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Artwork(song, size = 44.dp, cornerRadius = 8.dp)
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text whatever width the artwork and buttons leave, so long
                // titles and artists are cut with an ellipsis instead of pushing the buttons off
                // the row.
                Column(Modifier.weight(1f)) {
                    Text(
                        song.title,
                        color = p.textPrimary,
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
                // The icon and its spoken label follow isPlaying, so the button always shows the
                // action a tap would take.
                IconButton(onClick = onPlayPause) {
                    Icon(
                        if (isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                        contentDescription = if (isPlaying) "Pause" else "Play",
                        tint = p.textPrimary,
                    )
                }
                // Next only calls onNext; what follows the last entry is up to the caller.
                IconButton(onClick = onNext) {
                    Icon(Icons.Rounded.SkipNext, contentDescription = "Next", tint = p.textPrimary)
                }
            }
        }
    }
}
