/*
 * Runs SQLite reads and writes over three tables: excluded_folders, songs and searches. Excluding
 * a folder normalizes the path, stores it, and deletes the song rows under it. Song search matches
 * a substring of several text columns through escaped LIKE patterns. Search history holds each
 * trimmed query once with its latest timestamp and is cut back to the 20 newest.
 */
package com.velviren.nativeplayer.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.velviren.nativeplayer.data.db.JPlayerDatabase
import com.velviren.nativeplayer.data.model.Song

class LibraryQueryRepository(private val database: JPlayerDatabase) {
    /**
     * The database is read from the helper on each access rather than stored in a field.
     */
    private val db: SQLiteDatabase
        get() = database.writableDatabase

    fun excludedFolders(): List<String> {
        val folders = mutableListOf<String>()
        db.query(
            "excluded_folders",
            arrayOf("path"), null, null, null, null, "path ASC"
        ).use { cursor ->
            while (cursor.moveToNext()) folders += cursor.getString(0)
        }
        return folders
    }

    /**
     * For example, " \Music\Old/ " becomes "Music/Old". A path that is empty after normalization,
     * such as "/", is ignored.
     */
    fun excludeFolder(path: String) {
        val clean = normalizeFolder(path)
        if (clean.isEmpty()) return
        // CONFLICT_IGNORE turns a constraint violation into a no-op instead of an exception.
        db.insertWithOnConflict(
            "excluded_folders",
            null,
            ContentValues().apply { put("path", clean) },
            SQLiteDatabase.CONFLICT_IGNORE,
        )
        // This deletes songs that sit in the folder itself or below it. The "/%" suffix keeps
        // "Music/Old" from matching "Music/Older", and escaping makes "My_Music" match only
        // literally, as "My\_Music/%".
        db.delete(
            "songs",
            "relative_path = ? OR relative_path LIKE ? ESCAPE '\\'",
            arrayOf(clean, "${escapeLike(clean)}/%"),
        )
    }

    fun includeFolder(path: String) {
        // The path is compared as given, without normalization, so callers must pass the stored
        // form. Song rows deleted by excludeFolder are not brought back here.
        db.delete("excluded_folders", "path = ?", arrayOf(path))
    }

    fun searchSongs(query: String, limit: Int = 200): List<Song> {
        val clean = query.trim()
        if (clean.isEmpty()) return emptyList()
        // For example, "50%" becomes "%50\%%", a literal substring match. SQLite LIKE ignores case
        // for ASCII letters by default.
        val pattern = "%${escapeLike(clean)}%"
        val result = mutableListOf<Song>()
        db.query(
            "songs",
            null,
            "title LIKE ? ESCAPE '\\' OR " +
                "artist LIKE ? ESCAPE '\\' OR " +
                "album LIKE ? ESCAPE '\\' OR " +
                "genre LIKE ? ESCAPE '\\' OR " +
                "file_name LIKE ? ESCAPE '\\'",
            arrayOf(pattern, pattern, pattern, pattern, pattern),
            null,
            null,
            "title COLLATE NOCASE ASC",
            limit.toString(),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // The arguments are positional, so their order must follow Song's constructor. A
                // null title becomes "Unknown track", and an album_id of zero or less becomes
                // null.
                result += Song(
                    cursor.getLong(cursor.getColumnIndexOrThrow("media_id")),
                    cursor.getString(cursor.getColumnIndexOrThrow("title")) ?: "Unknown track",
                    cursor.getString(cursor.getColumnIndexOrThrow("artist")) ?: "",
                    null,
                    cursor.getString(cursor.getColumnIndexOrThrow("album")) ?: "",
                    cursor.getLong(cursor.getColumnIndexOrThrow("album_id")).takeIf { it > 0 },
                    cursor.getString(cursor.getColumnIndexOrThrow("genre")),
                    cursor.getLong(cursor.getColumnIndexOrThrow("duration")),
                    cursor.getLong(cursor.getColumnIndexOrThrow("size")),
                    cursor.getLong(cursor.getColumnIndexOrThrow("date_added")),
                    cursor.getLong(cursor.getColumnIndexOrThrow("date_modified")),
                    cursor.getString(cursor.getColumnIndexOrThrow("path")) ?: "",
                    cursor.getString(cursor.getColumnIndexOrThrow("uri")) ?: "",
                    cursor.getString(cursor.getColumnIndexOrThrow("relative_path")) ?: "",
                    cursor.getString(cursor.getColumnIndexOrThrow("file_name")) ?: "",
                    cursor.getInt(cursor.getColumnIndexOrThrow("track")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("year")),
                )
            }
        }
        return result
    }

    fun searchHistory(limit: Int = 8): List<String> {
        val result = mutableListOf<String>()
        db.query(
            "searches",
            arrayOf("query"), null, null, null, null, "searched_at DESC", limit.toString(),
        ).use { cursor -> while (cursor.moveToNext()) result += cursor.getString(0) }
        return result
    }

    fun addSearch(query: String) {
        val clean = query.trim()
        if (clean.isEmpty()) return
        // CONFLICT_REPLACE replaces a conflicting row, which refreshes searched_at for a repeated
        // query when query is a unique key.
        db.insertWithOnConflict(
            "searches",
            null,
            ContentValues().apply {
                put("query", clean)
                put("searched_at", System.currentTimeMillis())
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
        // This runs after every insert and keeps only the 20 most recent queries.
        db.execSQL(
            "DELETE FROM searches WHERE query NOT IN " +
                "(SELECT query FROM searches ORDER BY searched_at DESC LIMIT 20)"
        )
    }

    fun clearSearchHistory() {
        db.delete("searches", null, null)
    }

    private fun normalizeFolder(path: String): String =
        path.trim().replace('\\', '/').trim('/')

    private fun escapeLike(value: String): String =
        value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
}
