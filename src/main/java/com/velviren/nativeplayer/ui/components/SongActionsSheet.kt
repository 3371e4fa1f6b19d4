/*
 * Builds a song's action menu as a modal bottom sheet. It has a header with artwork, title, and
 * artist and album, then a divider and six rows drawn by ActionRow. Each row passes its tap to one
 * callback and leaves closing the sheet to the caller, so the sheet stays open until the caller
 * stops showing it or onDismiss fires. Only Share does work of its own: it starts a system share
 * chooser before calling onShare.
 */
package com.velviren.nativeplayer.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.PlaylistAdd
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velviren.nativeplayer.data.model.Song
import com.velviren.nativeplayer.ui.theme.LocalPalette

/**
 * Actions for one song. Each row only calls its callback; the caller closes the sheet. Share first
 * opens Android's share chooser for the song's uri, then calls [onShare].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SongActionsSheet(
    song: Song,
    isFavorite: Boolean,
    onDismiss: () -> Unit,
    onPlay: () -> Unit,
    onPlayNext: () -> Unit,
    onAddQueue: () -> Unit,
    onAddPlaylist: () -> Unit,
    onFavorite: () -> Unit,
    onShare: () -> Unit,
) {
    val p = LocalPalette.current
    // Share uses this context to start the chooser. It is whatever context the composition runs
    // in, not necessarily an activity.
    val context = LocalContext.current
    // No sheet state is passed, so the sheet uses the default state and may stop partly expanded.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Artwork(song, size = 52.dp, cornerRadius = 10.dp)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        song.title,
                        color = p.textPrimary,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Artist and album share one line joined by a dot and are cut with an ellipsis
                    // when too long.
                    Text(
                        "${song.displayArtist} · ${song.displayAlbum}",
                        color = p.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            HorizontalDivider(Modifier.padding(vertical = 8.dp), color = p.divider)
            ActionRow(Icons.Rounded.PlayArrow, "Play", onPlay)
            ActionRow(Icons.Rounded.SkipNext, "Play next", onPlayNext)
            ActionRow(Icons.AutoMirrored.Rounded.QueueMusic, "Add to queue", onAddQueue)
            ActionRow(Icons.AutoMirrored.Rounded.PlaylistAdd, "Add to playlist", onAddPlaylist)
            // Icon and label show what a tap will do: "Unfavorite" when the song already is a
            // favorite, "Favorite" otherwise.
            ActionRow(
                if (isFavorite) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                if (isFavorite) "Unfavorite" else "Favorite",
                onFavorite,
            )
            ActionRow(Icons.Rounded.Share, "Share") {
                // The chooser runs outside an activity task when the context is not an activity,
                // hence NEW_TASK. Failures (no app to share with, bad uri) are ignored.
                runCatching {
                    // An ACTION_SEND intent with the song's content uri as EXTRA_STREAM and a read
                    // grant on that uri, so the app that receives it can read the audio.
                    val send = Intent(Intent.ACTION_SEND).apply {
                        type = "audio/*"
                        putExtra(Intent.EXTRA_STREAM, Uri.parse(song.uri))
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    // The chooser is titled with the song title.
                    context.startActivity(
                        Intent.createChooser(send, song.title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
                // Called whether or not the chooser started, because runCatching has already
                // swallowed any failure.
                onShare()
            }
        }
    }
}

/**
 * One 52 dp menu row with an accent icon and a label, the whole row clickable. The icon has no
 * content description because the label is read out instead.
 */
@Composable
private fun ActionRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    val p = LocalPalette.current
    // The clickable is applied before the padding, so the whole row, padding included, takes the
    // tap.
    Row(
        Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = p.accent)
        Spacer(Modifier.width(16.dp))
        Text(label, color = p.textPrimary, style = MaterialTheme.typography.bodyLarge)
    }
}
