/*
 * Builds the per-index row lambda for a lazy song list, marking a song as favorite when its id is
 * in favorites.
 */
package com.velviren.nativeplayer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.velviren.nativeplayer.data.model.Song
import com.velviren.nativeplayer.ui.JPlayerViewModel
import com.velviren.nativeplayer.ui.components.SongRow

/**
 * Play calls viewModel.playSongs with the whole songs list at this song's index in songs, not its
 * index in items, and indexOf gives -1 if the song is absent. Both lambdas are remembered against
 * what they capture.
 */
@Suppress("FunctionName")
internal fun SongsListItemContent(
    items: List<Song>,
    favorites: Set<Long>,
    viewModel: JPlayerViewModel,
    songs: List<Song>,
    onSongActions: (Song) -> Unit
): @Composable (LazyItemScope.(index: Int) -> Unit) =
    { index: Int ->
        val song = items[index]
        SongRow(
            song = song,
            isFavorite = song.id in favorites,
            onPlay = remember(viewModel, songs, song){  { viewModel.playSongs(songs, songs.indexOf(song)) } },
            onActions = remember(onSongActions, song){  { onSongActions(song) } },
        )
    }
