package com.velviren.nativeplayer.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velviren.nativeplayer.Graph
import com.velviren.nativeplayer.data.model.Album
import com.velviren.nativeplayer.data.model.Song
import com.velviren.nativeplayer.ui.theme.LocalPalette

/**
 * Album art tile. Renders the cover when one can be resolved, falling back to a
 * gradient placeholder note so the UI is never blank.
 */
@Composable
fun Artwork(
    song: Song? = null,
    modifier: Modifier = Modifier,
    size: Dp? = null,
    cornerRadius: Dp = 12.dp,
    album: Album? = null,
) {
    // Without a song, fall back to the album's sample track.
    val resolved = song ?: album?.sample
    val palette = LocalPalette.current
    // Loads the artwork through the shared repository, keyed on the song id;
    // any failure leaves the placeholder in place.
    val bitmap by produceState<ImageBitmap?>(initialValue = null, key1 = resolved?.id) {
        // A null resolved song yields null, so the placeholder shows. The load reruns only when
        // the id changes.
        value = resolved?.let { runCatching { Graph.artwork.artwork(it) }.getOrNull()?.asImageBitmap() }
    }

    // Clip comes before the background so the gradient gets the rounded corners too.
    Box(
        modifier = modifier
            .then(if (size != null) Modifier.size(size) else Modifier.fillMaxSize())
            .clip(RoundedCornerShape(cornerRadius))
            .background(Brush.linearGradient(listOf(palette.accentMuted, palette.card))),
        contentAlignment = Alignment.Center,
    ) {
        // Copy into a local because smart casts don't apply to a delegated property; the null
        // check below can only narrow `art`.
        val art = bitmap
        if (art != null) {
            Image(
                bitmap = art,
                contentDescription = resolved?.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // The icon is 36% of the tile. Without an explicit size it assumes 96dp, giving about
            // 34.6dp even when the tile fills its parent.
            Icon(
                imageVector = Icons.Rounded.MusicNote,
                contentDescription = null,
                modifier = Modifier.size((size ?: 96.dp) * 0.36f),
                tint = palette.accent,
            )
        }
    }
}
