/*
 * Stores favorites, user playlists and listening statistics in SQLite and reads them back as Song
 * and Playlist objects. Every method goes through the `db` getter, and multi-step writes run
 * inside a transaction so their checks and changes are committed together. Playlist edits call
 * touchPlaylist, which moves the playlist toward the top of queryPlaylists' newest-updated-first
 * order. recordPlay feeds play_history and play_counts, which the recent and most-played queries
 * then read. smartSongs and smartCount send each SmartPlaylist type to the matching query.
 */
package com.velviren.nativeplayer.data

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.velviren.nativeplayer.data.db.JPlayerDatabase
import com.velviren.nativeplayer.data.model.Playlist
import com.velviren.nativeplayer.data.model.SmartPlaylist
import com.velviren.nativeplayer.data.model.Song

/** User favorites, user playlists, and play history/statistics. */
class PlaylistRepository(private val database: JPlayerDatabase) {

    /**
     * Reads database.writableDatabase again on every access rather than holding a single handle.
     */
    private val db get() = database.writableDatabase

    // ---- Favorites ------------------------------------------------------

    fun favoriteIds(): Set<Long> {
        // Returns every stored song_id, including ids with no matching row in songs. favoriteCount
        // only counts favorites that join to songs.
        val out = HashSet<Long>()
        db.query("favorites", arrayOf("song_id"), null, null, null, null, null).use { cursor ->
            while (cursor.moveToNext()) out.add(cursor.getLong(0))
        }
        return out
    }

    /** Toggles favorite state for one song. Returns the new state. */
    fun toggleFavorite(songId: Long): Boolean {
        // The existence check and the insert or delete share one transaction, so the returned
        // state matches what was committed.
        db.beginTransaction()
        return try {
            val isFavorite = db.rawQuery(
                "SELECT 1 FROM favorites WHERE song_id = ? LIMIT 1",
                arrayOf(songId.toString()),
            ).use { it.moveToFirst() }
            // An existing row means the song is currently a favorite, so the toggle deletes it and
            // reports false.
            if (isFavorite) {
                db.delete("favorites", "song_id = ?", arrayOf(songId.toString()))
                db.setTransactionSuccessful()
                false
            } else {
                // CONFLICT_IGNORE leaves an existing row and its original added_at untouched
                // instead of failing.
                db.insertWithOnConflict(
                    "favorites",
                    null,
                    ContentValues().apply {
                        put("song_id", songId)
                        put("added_at", System.currentTimeMillis())
                    },
                    SQLiteDatabase.CONFLICT_IGNORE,
                )
                db.setTransactionSuccessful()
                true
            }
        } finally {
            db.endTransaction()
        }
    }

    fun setFavoriteForSongs(songIds: List<Long>, favorite: Boolean) {
        // Returning early on an empty list skips opening a transaction that would have nothing to
        // do.
        if (songIds.isEmpty()) return
        db.beginTransaction()
        try {
            // Each insert reads its own clock value, so songs in one batch can get slightly
            // different added_at values.
            songIds.forEach { songId ->
                if (favorite) {
                    db.insertWithOnConflict(
                        "favorites",
                        null,
                        ContentValues().apply {
                            put("song_id", songId)
                            put("added_at", System.currentTimeMillis())
                        },
                        SQLiteDatabase.CONFLICT_IGNORE,
                    )
                } else {
                    db.delete("favorites", "song_id = ?", arrayOf(songId.toString()))
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Newest-favorited first; [limit] caps the rows (null = all). */
    fun favoriteSongs(limit: Int? = null): List<Song> {
        val out = ArrayList<Song>()
        // A null limit adds nothing, which returns all rows. For example, limit = 10 appends "
        // LIMIT 10".
        val limitClause = limit?.let { " LIMIT $it" }.orEmpty()
        db.rawQuery(
            "SELECT s.* FROM songs s INNER JOIN favorites f ON f.song_id = s.media_id " +
                "ORDER BY f.added_at DESC" + limitClause,
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) out.add(cursor.toSong())
        }
        return out
    }

    /**
     * The join with songs excludes favorites whose song is no longer in the songs table. An empty
     * result gives 0.
     */
    fun favoriteCount(): Int = db.rawQuery(
        "SELECT COUNT(*) FROM favorites f INNER JOIN songs s ON s.media_id = f.song_id",
        null,
    ).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    // ---- Playlists ------------------------------------------------------

    fun playlists(): List<Playlist> = queryPlaylists(null, null)

    /**
     * Returns null when no playlist has this id.
     */
    fun playlist(id: Long): Playlist? =
        queryPlaylists("p.id = ?", arrayOf(id.toString())).firstOrNull()

    private fun queryPlaylists(where: String?, args: Array<String>?): List<Playlist> {
        val out = ArrayList<Playlist>()
        // The trailing space keeps the WHERE text separate from the ORDER BY appended after it.
        val whereClause = if (where == null) "" else "WHERE $where "
        // The correlated subquery fills song_count, so a playlist with no songs still appears with
        // a count of 0.
        db.rawQuery(
            "SELECT p.*, (SELECT COUNT(*) FROM playlist_songs ps WHERE ps.playlist_id = p.id) AS song_count " +
                "FROM playlists p $whereClause" +
                "ORDER BY p.updated_at DESC",
            args,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // A NULL name is shown as "Playlist". Rows come back most recently updated first.
                out.add(
                    Playlist(
                        id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                        name = cursor.getString(cursor.getColumnIndexOrThrow("name")) ?: "Playlist",
                        songCount = cursor.getInt(cursor.getColumnIndexOrThrow("song_count")),
                        createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("created_at")),
                        updatedAt = cursor.getLong(cursor.getColumnIndexOrThrow("updated_at")),
                    ),
                )
            }
        }
        return out
    }

    @Throws(PlaylistNameConflict::class)
    fun createPlaylist(name: String): Playlist {
        // Surrounding whitespace is stripped before both the check and the insert. A blank name
        // throws PlaylistNameConflict carrying "Untitled playlist".
        val trimmed = name.trim().ifEmpty { throw PlaylistNameConflict("Untitled playlist") }
        // The name check ignores case, so "Rock" blocks a new "rock".
        val exists = db.rawQuery(
            "SELECT 1 FROM playlists WHERE name = ? COLLATE NOCASE LIMIT 1",
            arrayOf(trimmed),
        ).use { it.moveToFirst() }
        if (exists) throw PlaylistNameConflict(trimmed)
        // created_at and updated_at share one timestamp, so a new playlist starts with both equal.
        val now = System.currentTimeMillis()
        val id = db.insert(
            "playlists",
            null,
            ContentValues().apply {
                put("name", trimmed)
                put("created_at", now)
                put("updated_at", now)
            },
        )
        // The returned object is built locally from the insert's row id rather than read back from
        // the table.
        return Playlist(id, trimmed, songCount = 0, createdAt = now, updatedAt = now)
    }

    @Throws(PlaylistNameConflict::class)
    fun renamePlaylist(id: Long, name: String) {
        val trimmed = name.trim()
        // A blank name returns without changing anything and without an error.
        if (trimmed.isEmpty()) return
        // Excluding this playlist's own id allows case-only renames. For example, renaming "Rock"
        // to "rock" on the same id passes the check.
        val exists = db.rawQuery(
            "SELECT 1 FROM playlists WHERE name = ? COLLATE NOCASE AND id != ? LIMIT 1",
            arrayOf(trimmed, id.toString()),
        ).use { it.moveToFirst() }
        if (exists) throw PlaylistNameConflict(trimmed)
        db.update(
            "playlists",
            ContentValues().apply {
                put("name", trimmed)
                put("updated_at", System.currentTimeMillis())
            },
            "id = ?",
            arrayOf(id.toString()),
        )
    }

    fun deletePlaylist(id: Long) {
        // Removes only the playlists row by id.
        db.delete("playlists", "id = ?", arrayOf(id.toString()))
    }

    fun playlistSongs(playlistId: Long): List<Song> {
        val out = ArrayList<Song>()
        // Songs come back in stored position order. Entries whose song_id has no row in songs are
        // left out by the inner join.
        db.rawQuery(
            "SELECT s.* FROM songs s INNER JOIN playlist_songs ps ON ps.song_id = s.media_id " +
                "WHERE ps.playlist_id = ? ORDER BY ps.position ASC",
            arrayOf(playlistId.toString()),
        ).use { cursor ->
            while (cursor.moveToNext()) out.add(cursor.toSong())
        }
        return out
    }

    /** Adds songs that are not already in the playlist. Returns the number added. */
    fun addSongsToPlaylist(playlistId: Long, songIds: List<Long>): Int {
        if (songIds.isEmpty()) return 0
        db.beginTransaction()
        return try {
            // Seeding this set with the current members lets existing.add reject both songs
            // already in the playlist and repeats within songIds.
            val existing = HashSet<Long>()
            db.query(
                "playlist_songs",
                arrayOf("song_id"),
                "playlist_id = ?",
                arrayOf(playlistId.toString()),
                null,
                null,
                null,
            ).use { cursor ->
                while (cursor.moveToNext()) existing.add(cursor.getLong(0))
            }
            // MAX is NULL for an empty playlist, which maps to -1, so the first new song gets
            // position 0.
            val maxPosition = db.rawQuery(
                "SELECT MAX(position) FROM playlist_songs WHERE playlist_id = ?",
                arrayOf(playlistId.toString()),
            ).use { if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else -1L }
            // New songs are appended after the current highest position. For example, with max 2
            // and input [5, 7, 5] where 7 is already present, song 5 gets position 3 and the count
            // is 1.
            var position = maxPosition + 1
            var added = 0
            songIds.forEach { id ->
                if (existing.add(id)) {
                    db.insertWithOnConflict(
                        "playlist_songs",
                        null,
                        ContentValues().apply {
                            put("playlist_id", playlistId)
                            put("song_id", id)
                            put("position", position++)
                        },
                        SQLiteDatabase.CONFLICT_IGNORE,
                    )
                    added++
                }
            }
            // The timestamp is bumped only when at least one song was actually added.
            if (added > 0) touchPlaylist(playlistId)
            db.setTransactionSuccessful()
            added
        } finally {
            db.endTransaction()
        }
    }

    fun removeSongFromPlaylist(playlistId: Long, songId: Long) {
        // Deletes the song's row in this playlist. Positions of the remaining songs are not
        // renumbered.
        db.delete(
            "playlist_songs",
            "playlist_id = ? AND song_id = ?",
            arrayOf(playlistId.toString(), songId.toString()),
        )
        // The timestamp is updated even when no row matched the delete.
        touchPlaylist(playlistId)
    }

    /** Persists a new manual order as one contiguous position space. */
    fun reorderPlaylistSongs(playlistId: Long, orderedSongIds: List<Long>) {
        db.beginTransaction()
        try {
            // Each listed song gets its list index as its position, so [9, 4] becomes 9 at 0 and 4
            // at 1. Ids not in the playlist update nothing, and unlisted songs keep their old
            // positions.
            orderedSongIds.forEachIndexed { index, songId ->
                db.update(
                    "playlist_songs",
                    ContentValues().apply { put("position", index) },
                    "playlist_id = ? AND song_id = ?",
                    arrayOf(playlistId.toString(), songId.toString()),
                )
            }
            // Runs inside the same transaction, so the new order and the timestamp are committed
            // together.
            touchPlaylist(playlistId)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Sets updated_at to now, which queryPlaylists uses for ordering.
     */
    private fun touchPlaylist(playlistId: Long) {
        db.update(
            "playlists",
            ContentValues().apply { put("updated_at", System.currentTimeMillis()) },
            "id = ?",
            arrayOf(playlistId.toString()),
        )
    }

    // ---- Play history / statistics --------------------------------------

    /** Records one listen: a history row plus an aggregate increment. Trims the log. */
    fun recordPlay(songId: Long) {
        // Holding one handle keeps every statement and the transaction calls on the same database
        // object.
        val writer = db
        val now = System.currentTimeMillis()
        try {
            writer.beginTransaction()
            try {
                writer.insert(
                    "play_history",
                    null,
                    ContentValues().apply {
                        put("song_id", songId)
                        put("played_at", now)
                    },
                )
                // Creates the counter row at 0 on a song's first play. The UPDATE below then
                // increments it, so a first play ends at play_count 1 and later plays add 1 each.
                writer.insertWithOnConflict(
                    "play_counts",
                    null,
                    ContentValues().apply {
                        put("song_id", songId)
                        put("play_count", 0)
                        put("last_played", now)
                    },
                    SQLiteDatabase.CONFLICT_IGNORE,
                )
                writer.execSQL(
                    "UPDATE play_counts SET play_count = play_count + 1, last_played = ? WHERE song_id = ?",
                    arrayOf<Any>(now, songId),
                )
                // Keep only the newest 5000 entries.
                writer.execSQL(
                    "DELETE FROM play_history WHERE id NOT IN " +
                        "(SELECT id FROM play_history ORDER BY played_at DESC LIMIT 5000)",
                )
                // History insert, counter update and trimming are committed together or not at
                // all.
                writer.setTransactionSuccessful()
            } finally {
                writer.endTransaction()
            }
        } catch (_: Exception) {
            // Failures are ignored.
        }
    }

    /**
     * Grouping by song_id and taking MAX(played_at) gives each song once, ordered by its latest
     * play.
     */
    fun recentlyPlayed(limit: Int = 50): List<Song> = readSongs(
        "SELECT s.* FROM songs s " +
            "INNER JOIN (SELECT song_id, MAX(played_at) AS last_played FROM play_history GROUP BY song_id) h " +
            "ON h.song_id = s.media_id ORDER BY h.last_played DESC LIMIT $limit",
    )

    /**
     * Ties on play count go to the song played most recently.
     */
    fun mostPlayed(limit: Int = 50): List<Song> = readSongs(
        "SELECT s.* FROM songs s INNER JOIN play_counts c ON c.song_id = s.media_id " +
            "WHERE c.play_count > 0 ORDER BY c.play_count DESC, c.last_played DESC LIMIT $limit",
    )

    /**
     * Songs added at the same time are ordered by title, ignoring case.
     */
    fun recentlyAdded(limit: Int = 50): List<Song> = readSongs(
        "SELECT * FROM songs ORDER BY date_added DESC, title COLLATE NOCASE ASC LIMIT $limit",
    )

    /**
     * A song with no counter row reports 0.
     */
    fun playCount(songId: Long): Int = db.rawQuery(
        "SELECT play_count FROM play_counts WHERE song_id = ? LIMIT 1",
        arrayOf(songId.toString()),
    ).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    /** Dynamic song set for a virtual playlist. */
    fun smartSongs(type: SmartPlaylist, limit: Int = 500): List<Song> = when (type) {
        // Every smart type passes the same limit, 500 by default, to its query.
        SmartPlaylist.Favorites -> favoriteSongs(limit)
        SmartPlaylist.RecentlyPlayed -> recentlyPlayed(limit)
        SmartPlaylist.MostPlayed -> mostPlayed(limit)
        SmartPlaylist.RecentlyAdded -> recentlyAdded(limit)
    }

    fun smartCount(type: SmartPlaylist): Int = when (type) {
        SmartPlaylist.Favorites -> favoriteCount()
        // Counts distinct songs in play_history without joining songs, while recentlyPlayed only
        // returns songs that join to the songs table.
        SmartPlaylist.RecentlyPlayed ->
            firstInt("SELECT COUNT(DISTINCT song_id) FROM play_history")
        SmartPlaylist.MostPlayed ->
            firstInt("SELECT COUNT(*) FROM play_counts WHERE play_count > 0")
        SmartPlaylist.RecentlyAdded -> firstInt("SELECT COUNT(*) FROM songs")
    }

    /**
     * Runs SQL that has no bind arguments and maps each row with toSong.
     */
    private fun readSongs(sql: String): List<Song> {
        val out = ArrayList<Song>()
        db.rawQuery(sql, null).use { cursor ->
            while (cursor.moveToNext()) out.add(cursor.toSong())
        }
        return out
    }

    /**
     * Returns the first column of the first row, or 0 when the query returns no rows.
     */
    private fun firstInt(sql: String): Int =
        db.rawQuery(sql, null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
}
