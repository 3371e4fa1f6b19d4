/*
 * Robolectric tests of the library's rules: how `Graph.music.syncSongs` counts and matches songs,
 * how `Graph.library` folder exclusion filters both the stored songs and later `Graph.scanner`
 * scans, how device rows are normalised, how `LibrarySnapshot` groups songs, and how
 * `ArtworkRepository` remembers failed lookups. `AppHost` supplies the device media rows, and
 * `GatedMedia` records thumbnail requests.
 */
package com.velviren.nativeplayer

import android.content.ContentUris
import com.velviren.nativeplayer.data.ArtworkRepository
import com.velviren.nativeplayer.data.MediaStoreScanner.Phase
import com.velviren.nativeplayer.data.SyncResult
import com.velviren.nativeplayer.data.model.LibrarySnapshot
import com.velviren.nativeplayer.data.model.Song
import com.velviren.nativeplayer.data.model.VideoItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the library jobs rest on: syncing, exclusions, reading MediaStore, grouping, artwork. */
@RunWith(RobolectricTestRunner::class)
class LibraryRulesTest {
    /**
     * Builds a `Song` whose content uri comes from `id`, and whose default path comes from
     * `folder` and `title`. Two songs with the same title and folder therefore share a path unless
     * `path` is passed.
     */
    private fun song(
        id: Long, title: String, album: String = "Album", albumId: Long? = null, artist: String = "Artist",
        genre: String? = null, folder: String = "Music", year: Int = 2020, path: String = "/storage/emulated/0/$folder/$title.mp3",
    ) = Song(id, title, artist, null, album, albumId, genre, 180_000, 1, id, id, path, "content://media/external/audio/media/$id", folder, "$title.mp3", 1, year)

    private fun titles() = Graph.music.getSongs().map { it.title }

    @Test
    fun syncSongsCountsAddedUpdatedAndRemoved() {
        // Collects each (done, total) pair that the sync reports.
        val progress = mutableListOf<Pair<Int, Int>>()
        // By the asserted numbers, `SyncResult` reads as (total, added, updated, removed): the
        // first sync adds all three songs.
        assertEquals(SyncResult(3, 3, 0, 0), Graph.music.syncSongs(listOf(song(1, "A"), song(2, "B"), song(3, "C"))) { d, t -> progress += d to t })
        // Progress is reported once, as 3 of 3.
        assertEquals(listOf(3 to 3), progress)
        // A's file under a new media id keeps its stored id; B moved under its id; C is gone; D is new.
        val result = Graph.music.syncSongs(listOf(song(9, "A", path = song(1, "A").path), song(2, "B", folder = "Music/Old"), song(4, "D")))
        // Three songs in total: D is added, A and B are updated, and C is removed.
        assertEquals(SyncResult(3, 1, 2, 1), result)
        // A keeps id 1 although its row now has id 9, because it is matched by path. C (id 3) is
        // gone.
        assertEquals(listOf(1L, 2L, 4L), Graph.music.getSongs().map { it.id })
        assertEquals("Music/Old", Graph.music.getSong(2)!!.relativePath)
    }

    @Test
    fun excludedFolderCoversItsSubfoldersButNotSiblings() {
        AppHost.registerMedia()
        AppHost.addSong(1, "Root", folder = "Music")
        AppHost.addSong(2, "Sub", folder = "Music/Rock")
        AppHost.addSong(3, "Sibling", folder = "Music2")
        // The first scan adds all three rows.
        assertEquals(3, Graph.scanner.scan {}.songs.added)

        // Surrounding spaces and backslashes are trimmed, and the folder is stored as "Music"
        // (checked on the next line).
        Graph.library.excludeFolder(" \\Music\\ ")
        assertEquals(listOf("Music"), Graph.library.excludedFolders())
        // Excluding takes effect without a scan. "Music/Rock" goes, while "Music2" stays, so the
        // match is by folder segment rather than by string prefix.
        assertEquals(listOf("Sibling"), titles())
        val phases = mutableListOf<Phase>()
        // The scan sees only Sibling and counts it as updated. Nothing is removed, because the
        // excluded songs already left the library.
        assertEquals(SyncResult(1, 0, 1, 0), Graph.scanner.scan { phases += it.phase }.songs)
        // One Reading phase, two Saving reports, then Done.
        assertEquals(listOf(Phase.Reading, Phase.Saving, Phase.Saving, Phase.Done), phases)
        assertEquals(listOf("Sibling"), titles())

        Graph.library.includeFolder("Music")
        // After inclusion, Root and Sub come back as 2 added, and Sibling counts as 1 updated.
        assertEquals(SyncResult(3, 2, 1, 0), Graph.scanner.scan {}.songs)
    }

    @Test
    fun scannerReadsDeviceRows() {
        AppHost.registerMedia()
        // A blank title and an empty genre test the fallbacks.
        AppHost.addSong(5, " ", folder = "Music/Pop", genre = "", path = "/storage/emulated/0/Music/Pop/Track 07.mp3")
        Graph.scanner.scan {}
        val song = Graph.music.getSong(5)!!
        // A blank title falls back to the file name without its extension.
        assertEquals("Track 07", song.title)
        assertEquals("Music/Pop", song.relativePath)
        // An empty genre is stored as null.
        assertNull(song.genre)
        // The uri is rebuilt from the audio collection uri and the row id.
        assertEquals(ContentUris.withAppendedId(AppHost.audio, 5).toString(), song.uri)
    }

    @Test
    fun snapshotGroupsSongs() {
        val songs = listOf(
            song(1, "Morning", "Daybreak", 7, "Aurora Lane", "Pop", "Music/Pop", 2001),
            song(2, "Harbor", "Daybreak", 7, "aurora lane", "pop", "Music/Pop", 2005),
            song(3, "Drive", "City", artist = "", folder = ""),
            song(4, "Lights", "city", artist = "<unknown>", folder = ""),
        )
        val snapshot = LibrarySnapshot.fromSongs(songs)
        // "City" and "city" form one album, and albums come out sorted by title.
        assertEquals(listOf("City" to 2, "Daybreak" to 2), snapshot.albums.map { it.title to it.songCount })
        // Daybreak takes song 2's year, 2005, not song 1's 2001.
        assertEquals(2005, snapshot.albums[1].year)
        // Artist names merge regardless of case and keep "Aurora Lane" as the display name. An
        // empty artist and "<unknown>" both become "Unknown artist".
        assertEquals(listOf("Aurora Lane" to 2, "Unknown artist" to 2), snapshot.artists.map { it.displayName to it.songCount })
        // "Pop" and "pop" merge. Songs 3 and 4 have no genre and form no group.
        assertEquals(listOf("Pop" to 2), snapshot.genres.map { it.name to it.songCount })
        // An empty folder is shown as "Device storage". "Music/Pop" is shown by its last segment.
        assertEquals(listOf("Device storage" to 2, "Pop" to 2), snapshot.folders.map { it.displayName to it.songCount })
        assertEquals(listOf(3L, 4L), snapshot.songsOfAlbum(snapshot.albums[0]).map { it.id })
        assertEquals(listOf(1L, 2L), snapshot.songsOfArtist(snapshot.artists[0]).map { it.id })
        assertEquals(listOf(1L, 2L), snapshot.songsOfGenre(snapshot.genres[0]).map { it.id })
        assertEquals(listOf(3L, 4L), snapshot.songsOfFolder(snapshot.folders[0]).map { it.id })
    }

    @Test
    fun artworkIsAskedOnceUntilCleared() {
        AppHost.seed()
        GatedMedia.install()
        Graph.scanner.scan {}
        val song = Graph.music.getSong(1)!!
        val video = VideoItem(11, "Beach Trip", "", ContentUris.withAppendedId(AppHost.video, 11).toString(), 0, 0, 0, "", 0, 0, 0)
        val artwork = ArtworkRepository(AppHost.app)
        // With no art on the device, the lookup fails. The second call must not ask again (see the
        // recorded list below).
        assertNull(artwork.artwork(song))
        assertNull(artwork.artwork(song))
        assertNull(artwork.videoThumbnail(video))
        // One request per uri: the repeated song lookup was answered from the remembered failure.
        assertEquals(listOf(song.uri, video.uri), GatedMedia.thumbnails)
        // `clear` forgets the failures, so the next lookup asks the provider again.
        artwork.clear()
        artwork.artwork(song)
        assertEquals(listOf(song.uri, video.uri, song.uri), GatedMedia.thumbnails)
    }
}
