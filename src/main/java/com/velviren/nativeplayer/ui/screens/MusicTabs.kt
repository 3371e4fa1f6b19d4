/*
 * Shows the library's browse tabs as full-screen lazy lists of songs, albums, artists, genres and
 * folders. Each list has one row per entry and a stable key per entry, so Compose can follow rows
 * as the lists change. Separate key, content-type and item-content helpers build the rows for each
 * list. ListRow and InitialsBadge provide a shared row layout: a circular badge, two single-line
 * texts and an optional trailing slot. Colors come from LocalPalette.current, so these composables
 * must be called inside a tree that provides that palette.
 */
package com.velviren.nativeplayer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velviren.nativeplayer.data.model.Album
import com.velviren.nativeplayer.data.model.Artist
import com.velviren.nativeplayer.data.model.Genre
import com.velviren.nativeplayer.data.model.MusicFolder
import com.velviren.nativeplayer.data.model.Song
import com.velviren.nativeplayer.ui.JPlayerViewModel
import com.velviren.nativeplayer.ui.theme.LocalPalette

@Composable
fun SongsList(
    songs: List<Song>,
    favorites: Set<Long>,
    viewModel: JPlayerViewModel,
    onSongActions: (Song) -> Unit,
) {
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // Keys must be unique within the list, since LazyColumn rejects duplicate keys. Keying by
        // id keeps each row's state attached to its song when the list is reordered or filtered.
        // The full list is passed a second time as the list to play, so each item knows the list it was shown in.
        items(
            count = songs.size,
            key = SongsListItemKey(songs) { it.id },
            contentType = SongsListItemContentType(songs, SongsListItemsNoContentType),
            itemContent = SongsListItemContent(songs, favorites, viewModel, songs, onSongActions),
        )
    }
}

@Composable
fun AlbumsList(albums: List<Album>, onAlbum: (Album) -> Unit) {
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // Album rows are keyed by each album's key value, which must be unique across the list.
        // The helper call returns a function, which is then called with the lazy item scope and
        // the row index.
        items(count = albums.size, key = AlbumsListKey({ it.key }, albums), contentType = AlbumsListContentType(AlbumsListNoContentType, albums)) { index ->
            AlbumsListItem(albums, onAlbum)(this, index)
        }
    }
}

@Composable
fun ArtistsList(artists: List<Artist>, onArtist: (Artist) -> Unit) {
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // Artist rows follow the album pattern: they are keyed by each artist's key, and the row
        // function built from the list and callback is called with the item scope and index.
        items(count = artists.size, key = ArtistsListKey({ it.key }, artists), contentType = ArtistsListContentType(ArtistsListNoContentType, artists)) { index ->
            ArtistsListItem(artists, onArtist)(this, index)
        }
    }
}

@Composable
fun GenresList(genres: List<Genre>, onGenre: (Genre) -> Unit) {
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // Genres are keyed by name, so two genres in the same list must not share a name, or the
        // LazyColumn rejects the duplicate key.
        items(
            count = genres.size,
            key = GenresListItemKey(genres) { it.name },
            contentType = GenresListItemContentType(genres, GenresListItemsNoContentType),
            itemContent = GenresListItemContent(genres, onGenre),
        )
    }
}

@Composable
fun FoldersList(
    folders: List<MusicFolder>,
    excludedCount: Int,
    onFolder: (MusicFolder) -> Unit,
    onExclude: (String) -> Unit,
    onExclusions: () -> Unit,
) {
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // The exclusions entry is a single unkeyed item placed above every folder row, so it still
        // shows when folders is empty. With excludedCount at 0, its subtitle reads "0 excluded".
        item {
            ListRow(
                leading = { InitialsBadge("EX") },
                title = "Excluded folders",
                subtitle = "$excludedCount excluded",
                onClick = onExclusions,
            )
        }
        // Folder rows are keyed by path, which must be unique in the list. Each row gets both the
        // open-folder callback and the exclude callback.
        items(
            count = folders.size,
            key = FoldersListItemKey(folders) { it.path },
            contentType = FoldersListItemContentType(folders, FoldersListItemsNoContentType),
            itemContent = FoldersListItemContent(folders, onFolder, onExclude),
        )
    }
}

@Composable
internal fun InitialsBadge(initials: String) {
    val p = LocalPalette.current
    // The badge is a 52 dp circle with muted accent fill and the text centered in accent color.
    // The text has no line limit or ellipsis.
    Box(
        modifier = Modifier
            .size(52.dp)
            .clip(CircleShape)
            .background(p.accentMuted),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = initials,
            color = p.accent,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}

@Composable
fun ListRow(
    leading: @Composable () -> Unit,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    trailing: (@Composable () -> Unit)? = null,
) {
    val p = LocalPalette.current
    // clickable is applied before padding, so the padded margin around the content also responds
    // to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width left after the badge, the spacer and any
        // trailing content. Long titles and subtitles therefore ellipsize on one line instead of
        // pushing the trailing slot off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = p.textPrimary,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = subtitle,
                color = p.textSecondary,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // When trailing is null, nothing is drawn here and the text column reaches the row's end
        // padding.
        trailing?.invoke()
    }
}
