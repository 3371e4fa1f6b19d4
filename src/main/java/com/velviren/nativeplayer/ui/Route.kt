package com.velviren.nativeplayer.ui

import com.velviren.nativeplayer.data.model.Song
import com.velviren.nativeplayer.data.model.VideoItem

/** Destinations screens can navigate to. */
sealed interface Route {
    data object Music : Route
    data object Videos : Route
    data object Playlists : Route
    data object Search : Route
    data object Settings : Route
    data object Equalizer : Route
    data object About : Route
    data object Privacy : Route
    data object Exclusions : Route
    data object Lyrics : Route
    data object Home : Route
    data class PlaylistDetail(val id: Long) : Route

    /** The music now-playing screen as a page. */
    data object NowPlaying : Route

    /**
     * A generic list of songs with a title and an optional subtitle.
     */
    data class Collection(val title: String, val subtitle: String?, val songs: List<Song>) : Route

    /** Play a video as a page. */
    data class VideoPlayer(val video: VideoItem) : Route
}
