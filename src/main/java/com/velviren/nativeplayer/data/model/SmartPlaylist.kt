/*
 * Lists the built-in automatic playlists, each with a display label and a short description line.
 */
package com.velviren.nativeplayer.data.model

enum class SmartPlaylist(val label: String, val description: String) {
    Favorites("Favorites", "The songs you loved"),
    RecentlyPlayed("Recently played", "Your latest listening"),
    MostPlayed("Most played", "On repeat lately"),
    RecentlyAdded("Recently added", "Newest in your library"),
}
