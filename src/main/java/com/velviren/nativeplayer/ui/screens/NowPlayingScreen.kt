/*
 * Shows the full-screen player for the song the view model's playback state points at, or an
 * empty-state message when no song can be resolved. Playback and favorites are collected as
 * Compose state, and the current song is looked up once per song id through Graph.music. The
 * layout runs top to bottom: header with menu, artwork, title row with favorite toggle, seek
 * slider with elapsed and total times, transport controls, and an action row. Favorite and
 * transport buttons call view-model methods, and the new state comes back through the collected
 * flows. The only state held locally is the slider's drag position.
 */
package com.velviren.nativeplayer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import com.velviren.nativeplayer.Graph
import com.velviren.nativeplayer.core.Formatters
import com.velviren.nativeplayer.ui.JPlayerViewModel
import com.velviren.nativeplayer.ui.components.Artwork
import com.velviren.nativeplayer.ui.components.EmptyState
import com.velviren.nativeplayer.ui.theme.LocalPalette

/**
 * onLyrics and onEqualizer are not used in this function's own code; they are handed to both the
 * header menu and the bottom action row.
 */
@Composable
fun NowPlayingScreen(
    viewModel: JPlayerViewModel,
    onBack: () -> Unit,
    onLyrics: () -> Unit,
    onEqualizer: () -> Unit
) {
    val palette = LocalPalette.current
    // collectAsState makes the whole screen recompose whenever playback emits, including each
    // position update, so everything below reads fresh values on each pass.
    val playback by viewModel.playback.collectAsState()
    val favorites by viewModel.favorites.collectAsState()
    val currentId = playback.currentSongId
    // The lookup is keyed on currentId, so it reruns only when the song id changes; a later change
    // to the same song's data is not picked up until the id changes.
    val song = remember(currentId) { currentId?.let { Graph.music.getSong(it) } }
    // Returning early means none of the layout below is composed, so later code can treat song as
    // non-null.
    if (song == null) {
        EmptyState(
            icon = Icons.Rounded.QueueMusic,
            title = "Nothing playing",
            message = "Choose a song from your library to start listening."
        )
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background)
            .padding(horizontal = 18.dp)
            .systemBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.Rounded.ArrowBack, contentDescription = "Back")
            }
            Text(
                "NOW PLAYING",
                modifier = Modifier.weight(1f),
                color = palette.textSecondary,
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center
            )
            // The menu receives only the song id, not the song object.
            NowPlayingMenu(viewModel, song.id, onLyrics, onEqualizer)
        }

        // This spacer and the one after the artwork share the leftover height equally, which keeps
        // the artwork vertically centred between the header and the title row.
        Spacer(Modifier.weight(1f))
        // Width at 0.9 of the column together with aspectRatio 1 makes a square box, for example
        // 324 by 324 dp when the column is 360 dp wide.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .aspectRatio(1f),
            contentAlignment = Alignment.TopStart
        ) {
            Artwork(song, cornerRadius = 28.dp)
        }
        Spacer(Modifier.weight(1f))

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text(
                    song.title,
                    style = MaterialTheme.typography.titleLarge,
                    color = palette.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    "${song.displayArtist} · ${song.displayAlbum}",
                    style = MaterialTheme.typography.bodySmall,
                    color = palette.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Both the icon shape and its tint are derived from the collected favorites set, so
            // the heart updates only after the view model's favorites flow emits.
            IconButton(onClick = { viewModel.toggleFavorite(song.id) }) {
                Icon(
                    imageVector = if (song.id in favorites) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                    contentDescription = "Favorite",
                    tint = if (song.id in favorites) palette.accent else palette.textSecondary
                )
            }
        }

        // A player duration of zero or less falls back to the song's stored length; for example,
        // durationMs 0 with song.durationMs 215000 gives 215000.
        val duration = playback.durationMs.takeIf { it > 0 } ?: song.durationMs
        // Position shown while the user drags the slider; the seek happens on release.
        var dragPosition by remember { mutableStateOf<Float?>(null) }
        // While a drag is active, its value wins over the reported position. The upper bound is at
        // least 1 so the range never collapses; with duration 0 the range is 0..1 and a position
        // of 5000 is clamped to 1.
        val live = (dragPosition ?: playback.positionMs.toFloat())
            .coerceIn(0f, duration.toFloat().coerceAtLeast(1f))
        // Clearing dragPosition after the seek hands the thumb back to playback.positionMs, so it
        // follows the player again on the next emission.
        Slider(
            value = live,
            onValueChange = { dragPosition = it },
            onValueChangeFinished = {
                dragPosition?.let { viewModel.seekTo(it.toLong()) }
                dragPosition = null
            },
            valueRange = 0f..duration.toFloat().coerceAtLeast(1f)
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Because this label reads live, it shows the drag target during a drag rather than
            // the player's real position.
            Text(
                Formatters.duration(live.toLong()),
                style = MaterialTheme.typography.labelSmall,
                color = palette.textSecondary
            )
            Spacer(Modifier.weight(1f))
            Text(
                Formatters.duration(duration),
                style = MaterialTheme.typography.labelSmall,
                color = palette.textSecondary
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The shuffle icon stays the same and only its tint shows the state: accent when
            // shuffleEnabled is true, secondary text colour otherwise.
            IconButton(onClick = viewModel::toggleShuffle) {
                Icon(
                    Icons.Rounded.Shuffle,
                    contentDescription = "Shuffle",
                    tint = if (playback.shuffleEnabled) palette.accent else palette.textSecondary
                )
            }
            IconButton(onClick = viewModel::previous) {
                Icon(Icons.Rounded.SkipPrevious, contentDescription = "Previous")
            }
            // The fixed 72 dp size, zero content padding and circle shape make a round button, and
            // the 34 dp icon sits centred inside it.
            Button(
                onClick = viewModel::togglePlayPause,
                modifier = Modifier.size(72.dp),
                contentPadding = PaddingValues(0.dp),
                shape = CircleShape
            ) {
                // The icon and its content description both switch on isPlaying, so the button
                // offers the opposite of the current state: Pause while playing, Play otherwise.
                Icon(
                    if (playback.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                    contentDescription = if (playback.isPlaying) "Pause" else "Play",
                    modifier = Modifier.size(34.dp)
                )
            }
            IconButton(onClick = viewModel::next) {
                Icon(Icons.Rounded.SkipNext, contentDescription = "Next")
            }
            IconButton(onClick = viewModel::cycleRepeat) {
                // Player.REPEAT_MODE_ONE swaps in the repeat-one icon. Only REPEAT_MODE_OFF is
                // drawn in the secondary colour; every other value uses the accent.
                Icon(
                    if (playback.repeatMode == Player.REPEAT_MODE_ONE) Icons.Rounded.RepeatOne else Icons.Rounded.Repeat,
                    contentDescription = "Repeat",
                    tint = if (playback.repeatMode == Player.REPEAT_MODE_OFF) palette.textSecondary else palette.accent
                )
            }
        }

        // The action row gets the same song id and callbacks as the header menu; the fixed spacer
        // after it keeps space above the bottom system-bar inset.
        NowPlayingActions(viewModel, song.id, onLyrics, onEqualizer)
        Spacer(Modifier.height(12.dp))
    }
}
