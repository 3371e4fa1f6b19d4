/*
 * Holds a scanned music library as a flat song list plus derived albums, artists, genres and
 * folders, and answers per-group song queries by filtering that list. fromSongs groups songs in
 * one pass into insertion-ordered maps, using private builders that count members, then sorts each
 * group case-insensitively by name or path. albumsFrom repeats the album grouping without sorting
 * and keeps the first maxItems.
 */
package com.velviren.nativeplayer.data.model

data class LibrarySnapshot(
    val songs: List<Song> = emptyList(),
    val albums: List<Album> = emptyList(),
    val artists: List<Artist> = emptyList(),
    val genres: List<Genre> = emptyList(),
    val folders: List<MusicFolder> = emptyList(),
    val hasPermission: Boolean = true,
    val lastScanAt: Long? = null,
) {
    val isEmpty: Boolean
        get() = songs.isEmpty()

    fun songsOfAlbum(album: Album): List<Song> = songs.filter { it.albumKey == album.key }

    /**
     * Matches by display name ignoring case, in line with the lowercased artist key used by
     * fromSongs.
     */
    fun songsOfArtist(artist: Artist): List<Song> =
        songs.filter { it.displayArtist.equals(artist.displayName, ignoreCase = true) }

    /**
     * orEmpty turns a null genre into an empty string, so the comparison never receives null.
     */
    fun songsOfGenre(genre: Genre): List<Song> =
        songs.filter { it.genre.orEmpty().equals(genre.name, ignoreCase = true) }

    fun songsOfFolder(folder: MusicFolder): List<Song> =
        songs.filter { it.relativePath == folder.path }

    companion object {
        fun fromSongs(
            songs: List<Song>,
            hasPermission: Boolean = true,
            lastScanAt: Long? = null,
        ): LibrarySnapshot {
            val albumBuilders = linkedMapOf<String, AlbumBuilder>()
            val artistBuilders = linkedMapOf<String, ArtistBuilder>()
            val genreCounts = linkedMapOf<String, Int>()
            val genreNames = linkedMapOf<String, String>()
            val folderCounts = linkedMapOf<String, Int>()

            songs.forEach { song ->
                val album = albumBuilders.getOrPut(song.albumKey) { AlbumBuilder(song) }
                album.add(song)

                // Artists merge case-insensitively and the first spelling seen is kept, e.g.
                // "ABBA" then "Abba" gives one artist named "ABBA" with count 2.
                val artistKey = song.displayArtist.lowercase()
                val artist = artistBuilders.getOrPut(artistKey) { ArtistBuilder(song.displayArtist, song) }
                artist.add(song)

                // Songs with a null genre are left out of genres entirely.
                song.genre?.let { genre ->
                    val key = genre.lowercase()
                    genreCounts[key] = (genreCounts[key] ?: 0) + 1
                    // putIfAbsent keeps the first casing seen as the displayed genre name.
                    genreNames.putIfAbsent(key, genre)
                }

                folderCounts[song.relativePath] = (folderCounts[song.relativePath] ?: 0) + 1
            }

            return LibrarySnapshot(
                songs = songs,
                albums = albumBuilders.values.map { it.build() }.sortedBy { it.title.lowercase() },
                artists = artistBuilders.values.map { it.build() }.sortedBy { it.name.lowercase() },
                genres = genreCounts.map { (key, count) -> Genre(genreNames[key] ?: key, count) }
                    .sortedBy { it.name.lowercase() },
                folders = folderCounts.map { (path, count) -> MusicFolder.fromPath(path, count) }
                    .sortedBy { it.path.lowercase() },
                hasPermission = hasPermission,
                lastScanAt = lastScanAt,
            )
        }

        /**
         * Keeps first-seen order, unsorted unlike fromSongs; every album is built before take, so
         * 20 distinct albums with the default yield the first 12.
         */
        fun albumsFrom(songs: List<Song>, maxItems: Int = 12): List<Album> =
            linkedMapOf<String, AlbumBuilder>()
                .apply {
                    songs.forEach { song -> getOrPut(song.albumKey) { AlbumBuilder(song) }.add(song) }
                }
                .map { it.value.build() }
                .take(maxItems)
    }

    private class AlbumBuilder(private val sample: Song) {
        private val id = sample.albumId
        private val title = sample.displayAlbum
        private val artist = sample.displayArtist
        private var count = 0
        private var year = sample.year

        fun add(song: Song) {
            count += 1
            // The album's year ends as the largest year among its songs, starting from the first
            // song's year.
            if (song.year > year) year = song.year
        }

        /**
         * The first song added is passed on as the album's sample.
         */
        fun build() = Album(sample.albumKey, id, title, artist, count, year, sample)
    }

    private class ArtistBuilder(private val name: String, private val sample: Song) {
        private val id = sample.artistId
        private var count = 0
        private val albumKeys = hashSetOf<String>()

        fun add(song: Song) {
            count += 1
            albumKeys += song.albumKey
        }

        /**
         * The key is the lowercased name, and the album count is the number of distinct album keys
         * collected in the set.
         */
        fun build() = Artist(name.lowercase(), id, name, count, albumKeys.size, sample)
    }
}
