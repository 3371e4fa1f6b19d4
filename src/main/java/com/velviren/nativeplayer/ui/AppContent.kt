/*
 * Draws the screen for the current Route and turns every navigation action a screen raises into a
 * call to go with a new Route, so the caller owns the route state and this function only reads it.
 * Screens get the shared view model plus callbacks, and permission state is passed through only to
 * the settings and video screens. Album, artist, genre, folder and smart-playlist views all share
 * the Collection route, which carries its song list already resolved when the route is built. Each
 * back action targets one fixed route in its branch, independent of which screen the user came
 * from.
 */
package com.velviren.nativeplayer.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.velviren.nativeplayer.Graph
import com.velviren.nativeplayer.core.PermissionState
import com.velviren.nativeplayer.core.Permissions
import com.velviren.nativeplayer.data.model.SmartPlaylist
import com.velviren.nativeplayer.data.model.Song
import com.velviren.nativeplayer.ui.screens.AboutScreen
import com.velviren.nativeplayer.ui.screens.CollectionScreen
import com.velviren.nativeplayer.ui.screens.EqualizerScreen
import com.velviren.nativeplayer.ui.screens.ExclusionsScreen
import com.velviren.nativeplayer.ui.screens.HomeScreen
import com.velviren.nativeplayer.ui.screens.LyricsScreen
import com.velviren.nativeplayer.ui.screens.MusicScreen
import com.velviren.nativeplayer.ui.screens.NowPlayingScreen
import com.velviren.nativeplayer.ui.screens.PlaylistDetailScreen
import com.velviren.nativeplayer.ui.screens.PlaylistsScreen
import com.velviren.nativeplayer.ui.screens.PrivacyScreen
import com.velviren.nativeplayer.ui.screens.SearchScreen
import com.velviren.nativeplayer.ui.screens.SettingsScreen
import com.velviren.nativeplayer.ui.screens.VideoPlayerScreen
import com.velviren.nativeplayer.ui.screens.VideosScreen

@Composable
fun AppContent(
    route: Route,
    viewModel: JPlayerViewModel,
    go: (Route) -> Unit,
    onSongActions: (Song) -> Unit,
    permissions: PermissionState,
    onRequestPermissions: (Array<String>) -> Unit
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The when covers every Route case; as an expression-free statement it still must match
        // object cases by equality and the data-carrying cases with is.
        when (route) {
            Route.Home -> HomeScreen(
                viewModel = viewModel,
                onSearch = { go(Route.Search) },
                onSettings = { go(Route.Settings) },
                onVideos = { go(Route.Videos) },
                onSmart = { go(smartRoute(it)) },
                onSongActions = onSongActions
            )

            // The snapshot is read once per recomposition of this branch, and the four lambdas
            // close over it, so a tapped album, artist, genre or folder gets the songs from the
            // library state of that composition, not a later one.
            Route.Music -> {
                val snapshot = viewModel.library.value.snapshot
                // Subtitles differ by kind: the album's artist, an album count such as "3 albums",
                // a song count such as "12 songs", or the folder path.
                MusicScreen(
                    viewModel = viewModel,
                    onSearch = { go(Route.Search) },
                    onAlbum = { go(Route.Collection(it.title, it.displayArtist, snapshot.songsOfAlbum(it))) },
                    onArtist = { go(Route.Collection(it.displayName, "${it.albumCount} albums", snapshot.songsOfArtist(it))) },
                    onGenre = { go(Route.Collection(it.name, "${it.songCount} songs", snapshot.songsOfGenre(it))) },
                    onFolder = { go(Route.Collection(it.displayName, it.path, snapshot.songsOfFolder(it))) },
                    onSongActions = onSongActions,
                    onExclusions = { go(Route.Exclusions) }
                )
            }

            Route.Playlists -> PlaylistsScreen(
                viewModel = viewModel,
                onOpenPlaylist = { go(Route.PlaylistDetail(it)) },
                onSmart = { go(smartRoute(it)) }
            )

            Route.Settings -> SettingsScreen(
                viewModel = viewModel,
                permissions = permissions,
                onRequestPermissions = onRequestPermissions,
                onEqualizer = { go(Route.Equalizer) },
                onExclusions = { go(Route.Exclusions) },
                onAbout = { go(Route.About) },
                onPrivacy = { go(Route.Privacy) }
            )

            // Leaving Now Playing always lands on Home, and Lyrics below always returns here.
            Route.NowPlaying -> NowPlayingScreen(
                viewModel = viewModel,
                onBack = { go(Route.Home) },
                onLyrics = { go(Route.Lyrics) },
                onEqualizer = { go(Route.Equalizer) }
            )

            Route.Search -> SearchScreen(viewModel = viewModel, onBack = { go(Route.Home) }, onSongActions = onSongActions)

            // Permissions.video() can yield null, in which case the request callback does nothing
            // and no permission prompt is raised.
            Route.Videos -> VideosScreen(
                viewModel = viewModel,
                videoGranted = permissions.video,
                onRequestAccess = { Permissions.video()?.let { p -> onRequestPermissions(arrayOf(p)) } },
                onPlay = { go(Route.VideoPlayer(it)) },
                onBack = { go(Route.Home) }
            )

            is Route.VideoPlayer -> VideoPlayerScreen(video = route.video, viewModel = viewModel, onBack = { go(Route.Videos) })

            // Equalizer always returns to Settings, including when it was opened from Now Playing.
            Route.Equalizer -> EqualizerScreen(viewModel = viewModel, onBack = { go(Route.Settings) })
            // Exclusions returns to Music even when reached from Settings.
            Route.Exclusions -> ExclusionsScreen(viewModel = viewModel, onBack = { go(Route.Music) })
            Route.About -> AboutScreen(onBack = { go(Route.Settings) })
            Route.Privacy -> PrivacyScreen(onBack = { go(Route.Settings) })
            Route.Lyrics -> LyricsScreen(viewModel = viewModel, onBack = { go(Route.NowPlaying) })
            is Route.PlaylistDetail -> PlaylistDetailScreen(
                playlistId = route.id,
                viewModel = viewModel,
                onBack = { go(Route.Playlists) },
                onSongActions = onSongActions
            )

            is Route.Collection -> CollectionScreen(
                title = route.title,
                subtitle = route.subtitle,
                songs = route.songs,
                viewModel = viewModel,
                onBack = { go(Route.Home) },
                onSongActions = onSongActions
            )
        }
    }
}

/**
 * The smart playlist's songs are computed once, when the route is created; the title and subtitle
 * come from the playlist type's label and description, and the resulting Collection screen backs
 * out to Home.
 */
private fun smartRoute(type: SmartPlaylist): Route =
    Route.Collection(type.label, type.description, Graph.playlists.smartSongs(type))
