/*
 * Shows the device's videos as a sortable grid and plays a chosen one full screen. VideosScreen
 * collects the view model's video list, asks it to refresh whenever access is granted, and picks
 * one of three states: an access prompt, an empty prompt, or a grid of VideoCard entries sorted in
 * memory. Each VideoCard loads its thumbnail off the list data, keyed by video id.
 * VideoPlayerScreen builds one ExoPlayer per video id, resumes from the stored position and passes
 * the player and video to VideoPlayerDisposableEffect.
 */
package com.velviren.nativeplayer.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Sort
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.velviren.nativeplayer.Graph
import com.velviren.nativeplayer.core.Formatters
import com.velviren.nativeplayer.core.Permissions
import com.velviren.nativeplayer.data.model.VideoItem
import com.velviren.nativeplayer.ui.JPlayerViewModel
import com.velviren.nativeplayer.ui.components.EmptyState
import com.velviren.nativeplayer.ui.theme.LocalPalette

@Composable
fun VideosScreen(
    viewModel: JPlayerViewModel,
    videoGranted: Boolean,
    onRequestAccess: () -> Unit,
    onPlay: (VideoItem) -> Unit,
    onBack: () -> Unit,
) {
    val palette = LocalPalette.current
    val context = LocalContext.current
    val videos by viewModel.videos.collectAsState()
    // The chosen order lives only in this composition through remember, so it starts again at
    // Newest whenever the screen is composed from scratch.
    var sort by remember { mutableStateOf(VideoSort.Newest) }
    var showMenu by remember { mutableStateOf(false) }
    // Keyed on both the list and the sort, so the sorted copy is rebuilt only when either changes,
    // not on every recomposition. Name compares lowercased titles, so "apple" comes before
    // "Banana", while Newest and Duration put the largest dateAdded or durationMs first; equal
    // keys keep their incoming order because Kotlin's sorts are stable.
    val sortedVideos = remember(videos, sort) {
        when (sort) {
            VideoSort.Newest -> videos.sortedByDescending { it.dateAdded }
            VideoSort.Name -> videos.sortedBy { it.title.lowercase() }
            VideoSort.Duration -> videos.sortedByDescending { it.durationMs }
        }
    }

    // Runs on first composition and again each time videoGranted flips, loading only when it is
    // true, so a grant made while this screen is open fills the list without a tap.
    LaunchedEffect(videoGranted) {
        if (videoGranted) viewModel.refreshVideos()
    }

    Column(Modifier.fillMaxSize().background(palette.background)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back", tint = palette.textPrimary)
            }
            Text("Videos", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            // Sort and Refresh show only when there is something to sort; the empty state has its
            // own refresh action.
            if (videoGranted && videos.isNotEmpty()) {
                // The Box gives the dropdown the sort button as its anchor.
                Box(contentAlignment = Alignment.TopStart) {
                    IconButton(onClick = { showMenu = true }) {
                        Icon(Icons.AutoMirrored.Rounded.Sort, "Sort videos", tint = palette.textPrimary)
                    }
                    DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                        // One item per VideoSort entry in declaration order, with a check mark on
                        // the active one; picking an item also closes the menu.
                        VideoSort.entries.forEach { option ->
                            DropdownMenuItem(
                                text = { Text(option.label) },
                                onClick = {
                                    sort = option
                                    showMenu = false
                                },
                                trailingIcon = {
                                    if (sort == option) Text("✓", color = palette.accent)
                                },
                            )
                        }
                    }
                }
                TextButton(onClick = { viewModel.refreshVideos() }) { Text("Refresh") }
            }
        }

        // Access is checked before emptiness, so with access off the prompt shows even if the list
        // still holds videos from an earlier load.
        if (!videoGranted) {
            // Scrollable so the prompt and the settings button stay reachable on short screens.
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                EmptyState(
                    icon = Icons.Rounded.VideoLibrary,
                    title = "Video access is off",
                    message = "Android grants music and video access separately. JPlayer can only list the videos you allow it to read.",
                    actionLabel = "Allow video access",
                    onAction = onRequestAccess,
                )
                // A second route to access through the system settings page, next to the in-app
                // request.
                TextButton(
                    onClick = { Permissions.openAppSettings(context) },
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                ) { Text("Open app settings") }
            }
        } else if (videos.isEmpty()) {
            EmptyState(
                icon = Icons.Rounded.VideoLibrary,
                title = "No videos found",
                message = "Videos that Android has indexed appear here. Pull them in again after adding new files.",
                actionLabel = "Refresh",
                onAction = { viewModel.refreshVideos() },
            )
        } else {
            // Adaptive fits as many columns of at least 150dp as the width allows. On a 360dp
            // screen, 16dp padding each side leaves 328dp, which holds two columns (2 × 150 + 12
            // spacing = 312dp) but not three.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 150.dp),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keying by id keeps each card's state, such as a loaded thumbnail, with its video
                // when a new sort reorders the grid; ids must be unique in the list, since lazy
                // grids reject duplicate keys.
                items(sortedVideos, key = { it.id }) { video ->
                    VideoCard(item = video, onClick = { onPlay(video) })
                }
            }
        }
    }
}

@Composable
internal fun VideoCard(item: VideoItem, onClick: () -> Unit) {
    val palette = LocalPalette.current
    // Starts as null and reloads when item.id changes. Any exception from the thumbnail call is
    // caught by runCatching and leaves null, so the card falls back to the play icon.
    val thumbnail by produceState<ImageBitmap?>(null, item.id) {
        value = runCatching { Graph.artwork.videoThumbnail(item)?.asImageBitmap() }.getOrNull()
    }
    // Clipping before clickable keeps the touch ripple inside the rounded corners.
    Column(modifier = Modifier.clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick)) {
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)
                .background(palette.card, RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // Copied into a local because a delegated property cannot be smart cast after the null
            // check.
            val image = thumbnail
            if (image != null) {
                Image(image, item.title, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            } else {
                Icon(Icons.Rounded.PlayArrow, null, tint = palette.accent)
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            text = item.title,
            style = MaterialTheme.typography.titleSmall,
            color = palette.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Subtitle joins the bucket name and the duration formatted by Formatters.duration.
        Text(
            text = "${item.displayBucket} · ${Formatters.duration(item.durationMs)}",
            style = MaterialTheme.typography.labelSmall,
            color = palette.textSecondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
fun VideoPlayerScreen(video: VideoItem, viewModel: JPlayerViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered per video id, so a new id builds a fresh player while recompositions for the same
    // video reuse it. The seek runs only for a positive stored position, so 0 starts from the
    // beginning, and playback begins once prepare has loaded the item.
    val player = remember(video.id) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(video.playbackUri))
            if (video.lastPositionMs > 0) seekTo(video.lastPositionMs)
            prepare()
            playWhenReady = true
        }
    }
    // Uses the same key as the player, so the current player and its video go to
    // VideoPlayerDisposableEffect when the screen leaves or the video id changes.
    DisposableEffect(video.id) {
        VideoPlayerDisposableEffect(viewModel, video, player)
    }
    // PlayerView supplies the standard transport controls; next and previous are hidden because
    // the player holds a single item.
    AndroidView(
        factory = { context ->
            PlayerView(context).apply {
                this.player = player
                useController = true
                setShowNextButton(false)
                setShowPreviousButton(false)
            }
        },
        modifier = Modifier.fillMaxSize().background(Color.Black),
        // The factory runs only once, so a new video id's player is attached here.
        update = { it.player = player },
    )
    // Emitted after the player view and tinted white so it stands out on the black background.
    IconButton(onClick = onBack, modifier = Modifier.padding(8.dp)) {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back", tint = Color.White)
    }
}
