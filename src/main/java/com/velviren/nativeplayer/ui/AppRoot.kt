/*
 * Root composable of the player UI. It keeps the screen route, the selected tab, a permission
 * snapshot and two pending-dialog targets in remembered state, and shows either a welcome screen
 * or the app content depending on the audio permission flag. The permission snapshot is re-read
 * after each launcher result and on every activity resume, and the audio flag is passed to the
 * view model each time. Collected playback state drives a mini player above the navigation bar,
 * and the view model's message flow feeds a snackbar. A song action sheet and an add-to-playlist
 * dialog are drawn after the Scaffold whenever their state is non-null, and the sheet hands off to
 * the dialog by setting the playlist targets.
 */
package com.velviren.nativeplayer.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.velviren.nativeplayer.Graph
import com.velviren.nativeplayer.core.Permissions
import com.velviren.nativeplayer.data.model.Song
import com.velviren.nativeplayer.ui.components.MiniPlayer
import com.velviren.nativeplayer.ui.components.SongActionsSheet

@Composable
fun AppRoot(viewModel: JPlayerViewModel) {
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    val playback by viewModel.playback.collectAsState()
    // Route and tab index are kept separately because the route can move to screens outside the
    // tabs (NowPlaying from the mini player, or anything passed to go) while the tab index stays
    // where it was.
    var route by remember { mutableStateOf<Route>(Route.Home) }
    // Values 0 to 3 map to Home, Music, Playlists and Settings in the navigation bar below.
    var bottomIndex by remember { mutableIntStateOf(0) }
    // Read once on first composition, then refreshed only by the launcher callback and the resume
    // observer.
    var permissions by remember { mutableStateOf(Permissions.state(context)) }
    var actionSong by remember { mutableStateOf<Song?>(null) }
    // A non-null list of song ids shows the add-to-playlist dialog, and null hides it.
    var playlistTargets by remember { mutableStateOf<List<Long>?>(null) }
    // The callback ignores the returned grant map and re-reads the state through
    // Permissions.state, so the UI follows that snapshot and not the map.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        permissions = Permissions.state(context)
        viewModel.onPermissionResult(permissions.audio)
    }

    // When the context is not a ComponentActivity, no resume observer is registered and permission
    // changes arrive only through the launcher.
    val activity = context as? ComponentActivity
    DisposableEffect(activity) {
        if (activity == null) {
            onDispose {}
        } else {
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    // Permissions are re-read on every resume, and the view model is told, because
                    // a grant made in system settings (see onSettings) never reaches the launcher
                    // callback.
                    permissions = Permissions.state(context)
                    viewModel.onPermissionResult(permissions.audio)
                }
            }
            activity.lifecycle.addObserver(observer)
            // Removing the observer on dispose stops resume events from writing to this
            // composition's state after it has left the screen.
            onDispose { activity.lifecycle.removeObserver(observer) }
        }
    }

    // Runs once when AppRoot enters composition. It reports the initial permission state first,
    // then launches a request only when first-launch requesting applies and the missing list is
    // non-empty.
    LaunchedEffect(Unit) {
        viewModel.onPermissionResult(permissions.audio)
        if (Permissions.shouldRequestOnFirstLaunch(context)) {
            Permissions.missing(context).takeIf { it.isNotEmpty() }?.let { launcher.launch(it) }
        }
    }
    // showSnackbar suspends until the snackbar is dismissed, so messages are shown one at a time
    // in the order they arrive.
    LaunchedEffect(Unit) {
        viewModel.messages.collect { snackbarHostState.showSnackbar(it) }
    }

    // The lookup reruns only when the current song id changes, and a null id gives a null song.
    val current = remember(playback.currentSongId) { playback.currentSongId?.let { id -> Graph.music.getSong(id) } }
    // Only the four tab routes show the bottom bar, so NowPlaying and any other route hide it.
    val bottomBarVisible = route is Route.Home || route is Route.Music || route is Route.Playlists || route is Route.Settings
    // Back is handled on any non-tab route or on a tab other than Home. For example, on Music
    // (index 1) back returns to Home and sets index 0. On Home with index 0 the handler is off, so
    // the system handles back. From NowPlaying, back also goes to Home rather than to the previous
    // tab.
    BackHandler(enabled = !bottomBarVisible || bottomIndex != 0) {
        route = Route.Home
        bottomIndex = 0
    }

    Scaffold(
        bottomBar = {
            if (bottomBarVisible) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // The mini player needs both a resolvable current song and audio permission.
                    if (current != null && permissions.audio) {
                        MiniPlayer(
                            song = current,
                            isPlaying = playback.isPlaying,
                            positionMs = playback.positionMs,
                            durationMs = playback.durationMs,
                            onOpen = { route = Route.NowPlaying },
                            onPlayPause = viewModel::togglePlayPause,
                            onNext = viewModel::next,
                        )
                    }
                    NavigationBar {
                        NavigationBarItem(
                            selected = bottomIndex == 0,
                            onClick = {
                                bottomIndex = 0
                                route = Route.Home
                            },
                            icon = { Text("⌂") },
                            label = { Text("Home") },
                        )
                        NavigationBarItem(
                            selected = bottomIndex == 1,
                            onClick = {
                                bottomIndex = 1
                                route = Route.Music
                            },
                            icon = { Text("♪") },
                            label = { Text("Music") },
                        )
                        NavigationBarItem(
                            selected = bottomIndex == 2,
                            onClick = {
                                bottomIndex = 2
                                route = Route.Playlists
                            },
                            icon = { Text("≣") },
                            label = { Text("Lists") },
                        )
                        NavigationBarItem(
                            selected = bottomIndex == 3,
                            onClick = {
                                bottomIndex = 3
                                route = Route.Settings
                            },
                            icon = { Text("⚙") },
                            label = { Text("Settings") },
                        )
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.TopStart) {
            if (!permissions.audio) {
                // While audio permission is missing, the welcome screen replaces all content. Its
                // request falls back to Permissions.all() when nothing is reported missing, so the
                // launcher is never given an empty list.
                WelcomeScreen(
                    permissions = permissions,
                    onRequest = { launcher.launch(Permissions.missing(context).ifEmpty { Permissions.all() }) },
                    onOpenSettings = { Permissions.openAppSettings(context) },
                )
            } else {
                // go changes the route directly without touching bottomIndex, so the highlighted
                // tab can differ from the screen shown.
                AppContent(
                    route = route,
                    viewModel = viewModel,
                    go = { route = it },
                    onSongActions = { actionSong = it },
                    permissions = permissions,
                    onRequestPermissions = { launcher.launch(it) },
                )
            }
        }
    }

    actionSong?.let { song ->
        val isFavorite = viewModel.favorites.value.contains(song.id)
        // Every action closes the sheet. onAddPlaylist also sets playlistTargets, which swaps the
        // sheet for the playlist dialog on the next composition. onShare only closes the sheet.
        SongActionsSheet(
            song = song,
            isFavorite = isFavorite,
            onDismiss = { actionSong = null },
            onPlay = {
                viewModel.playSongs(listOf(song))
                actionSong = null
            },
            onPlayNext = {
                viewModel.addToQueue(listOf(song), playNext = true)
                actionSong = null
            },
            onAddQueue = {
                viewModel.addToQueue(listOf(song), playNext = false)
                actionSong = null
            },
            onAddPlaylist = {
                actionSong = null
                playlistTargets = listOf(song.id)
            },
            onFavorite = {
                viewModel.toggleFavorite(song.id)
                actionSong = null
            },
            onShare = { actionSong = null },
        )
    }
    // The dialog closes itself by clearing playlistTargets through onDismiss.
    playlistTargets?.let { ids ->
        AddToPlaylistDialog(viewModel = viewModel, songIds = ids, onDismiss = { playlistTargets = null })
    }
}
