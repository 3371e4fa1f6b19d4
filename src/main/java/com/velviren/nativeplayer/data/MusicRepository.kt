/*
 * Keeps a local SQLite songs table in step with a list of scanned songs and serves reads from it.
 * syncSongs runs inside one transaction. It loads the cached ids and path/uri keys, and updates
 * rows matched by key or by id. It then inserts the rest and deletes cached rows that were neither
 * matched nor seen, in chunks of 400 ids. songKey decides how a song is matched, and toValues
 * decides which columns are written. Reads use the same table, with getSongsByIds keeping the
 * caller's id order.
 */
package com.velviren.nativeplayer.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.velviren.nativeplayer.data.db.JPlayerDatabase
import com.velviren.nativeplayer.data.model.Song
import com.velviren.nativeplayer.data.model.SongSort

class MusicRepository(private val database: JPlayerDatabase) {
    /**
     * Read on every access, so each method uses whatever database the helper currently returns.
     */
    private val db: SQLiteDatabase
        get() = database.writableDatabase

    fun getSongs(sort: SongSort = SongSort.Title): List<Song> {
        val songs = mutableListOf<Song>()
        db.query(
            "songs",
            null,
            null,
            null,
            null,
            null,
            sort.sqlOrder,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                songs += cursor.toSong()
            }
        }
        return songs
    }

    /**
     * The limit of 1 stops after the first match; a missing id gives null.
     */
    fun getSong(id: Long): Song? {
        db.query(
            "songs",
            null,
            "media_id = ?",
            arrayOf(id.toString()),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            return if (cursor.moveToFirst()) cursor.toSong() else null
        }
    }

    fun getSongsByIds(ids: List<Long>): List<Song> {
        if (ids.isEmpty()) return emptyList()

        val byId = HashMap<Long, Song>()
        // Chunks of 400 keep the number of bound ? parameters below SQLite's host-parameter limit.
        ids.chunked(400).forEach { chunk ->
            val placeholders = chunk.joinToString(",") { "?" }
            db.query(
                "songs",
                null,
                "media_id IN ($placeholders)",
                chunk.map(Long::toString).toTypedArray(),
                null,
                null,
                null,
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val song = cursor.toSong()
                    byId[song.id] = song
                }
            }
        }
        // The result follows the order of ids. Unknown ids are dropped and repeated ids repeat the
        // song, e.g. [5, 9, 5] with 9 absent gives [song 5, song 5].
        return ids.mapNotNull(byId::get)
    }

    fun countSongs(): Int {
        // An empty table still returns one row with 0; the fallback covers a cursor with no rows.
        db.rawQuery("SELECT COUNT(*) FROM songs", null).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
    }

    fun excludedFolders(): List<String> {
        val folders = mutableListOf<String>()
        db.query(
            "excluded_folders",
            arrayOf("path"),
            null,
            null,
            null,
            null,
            "path ASC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                folders += cursor.getString(0)
            }
        }
        return folders
    }

    fun syncSongs(mediaSongs: List<Song>, onProgress: ((Int, Int) -> Unit)? = null): SyncResult {
        var inserted = 0
        var updated = 0
        var progress = 0
        // Every read, update, insert and delete below belongs to this one transaction, so a
        // failure partway leaves the table as it was.
        db.beginTransaction()
        try {
            val cachedIds = mutableListOf<Long>()
            val cachedKeys = mutableListOf<String>()
            db.rawQuery(
                "SELECT media_id, path, uri FROM songs",
                null,
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    cachedIds += cursor.getLong(0)
                    cachedKeys += songKey(cursor.getString(1), cursor.getString(2))
                }
            }
            val idByKey = HashMap<String, Long>()
            val keyById = HashMap<Long, String>()
            for (index in cachedIds.indices) {
                // If two cached rows share a key, the later row wins in idByKey.
                idByKey[cachedKeys[index]] = cachedIds[index]
                keyById[cachedIds[index]] = cachedKeys[index]
            }
            val seenKeys = HashSet<String>()
            val foundIds = HashSet<Long>()
            mediaSongs.forEach { song ->
                val key = songKey(song.path, song.uri)
                seenKeys += key
                val existingId = idByKey[key]
                val storedKey = keyById[song.id]
                // Match by path/uri key first, then by media id whose stored key changed.
                if (existingId != null) {
                    // The cached id is written back rather than song.id, so a row matched by key
                    // keeps its media_id even if the scan reports a different one.
                    db.update(
                        "songs",
                        song.toValues(existingId),
                        "media_id = ?",
                        arrayOf(existingId.toString()),
                    )
                    foundIds += existingId
                    updated++
                } else if (storedKey != null && storedKey != key) {
                    db.update(
                        "songs",
                        song.toValues(song.id),
                        "media_id = ?",
                        arrayOf(song.id.toString()),
                    )
                    foundIds += song.id
                    updated++
                } else {
                    // With CONFLICT_IGNORE, a row that clashes on a constraint is skipped instead
                    // of raising an error.
                    db.insertWithOnConflict(
                        "songs",
                        null,
                        song.toValues(song.id),
                        SQLiteDatabase.CONFLICT_IGNORE,
                    )
                    inserted++
                }
                progress++
                if (progress % 300 == 0) onProgress?.invoke(progress, mediaSongs.size)
            }
            // The last call always reports the final count, e.g. 650 songs give callbacks at 300,
            // 600 and 650.
            onProgress?.invoke(progress, mediaSongs.size)

            var deleted = 0
            // A cached row is stale only if its id was not matched and its key did not appear in
            // this scan.
            val staleIds = cachedIds.filterIndexed { index, id ->
                id !in foundIds && cachedKeys[index] !in seenKeys
            }
            staleIds.chunked(400).forEach { chunk ->
                val where = "media_id IN (${
                    chunk.joinToString(",") { "?" }
                })"
                deleted += db.delete(
                    "songs",
                    where,
                    chunk.map(Long::toString).toTypedArray(),
                )
            }
            // Only reaching this line commits; an exception skips it and endTransaction rolls
            // everything back.
            db.setTransactionSuccessful()
            return SyncResult(mediaSongs.size, inserted, updated, deleted)
        } finally {
            db.endTransaction()
        }
    }

    /**
     * A non-empty path is preferred, then the uri, then an empty string; e.g. an empty path with a
     * uri gives the uri.
     */
    internal fun songKey(path: String?, uri: String?): String = when {
        !path.isNullOrEmpty() -> path
        uri != null -> uri
        else -> ""
    }

    /**
     * mediaId overrides song.id so callers choose which row id is written. Nullable artist id,
     * album id and genre are written as explicit SQL NULL.
     */
    internal fun Song.toValues(mediaId: Long): ContentValues = ContentValues().apply {
        put("media_id", mediaId)
        put("title", title)
        put("artist", artist)
        if (artistId != null) put("artist_id", artistId) else putNull("artist_id")
        put("album", album)
        if (albumId != null) put("album_id", albumId) else putNull("album_id")
        if (genre != null) put("genre", genre) else putNull("genre")
        put("duration", durationMs)
        put("size", sizeBytes)
        put("date_added", dateAdded)
        put("date_modified", dateModified)
        put("path", path)
        put("uri", uri)
        put("relative_path", relativePath)
        put("file_name", fileName)
        put("track", track)
        put("year", year)
    }
}
