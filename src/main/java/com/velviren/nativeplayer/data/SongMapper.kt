/*
 * Extension functions build a Song from the current cursor row. Each column is looked up by name,
 * and a column missing from the query throws. A null title becomes "Unknown track", other null
 * text becomes an empty string, and genre stays nullable. The artist and album ids read as null
 * when they are stored as null or are not positive.
 */
package com.velviren.nativeplayer.data

import android.database.Cursor
import com.velviren.nativeplayer.data.model.Song

fun Cursor.toSong(): Song {
    return Song(
        id = getLong(getColumnIndexOrThrow("media_id")),
        title = getString(getColumnIndexOrThrow("title")) ?: "Unknown track",
        artist = getString(getColumnIndexOrThrow("artist")).orEmpty(),
        artistId = getOptionalLong("artist_id"),
        album = getString(getColumnIndexOrThrow("album")).orEmpty(),
        albumId = getOptionalLong("album_id"),
        genre = getString(getColumnIndexOrThrow("genre")),
        durationMs = getLong(getColumnIndexOrThrow("duration")),
        sizeBytes = getLong(getColumnIndexOrThrow("size")),
        dateAdded = getLong(getColumnIndexOrThrow("date_added")),
        dateModified = getLong(getColumnIndexOrThrow("date_modified")),
        path = getString(getColumnIndexOrThrow("path")).orEmpty(),
        uri = getString(getColumnIndexOrThrow("uri")).orEmpty(),
        relativePath = getString(getColumnIndexOrThrow("relative_path")).orEmpty(),
        fileName = getString(getColumnIndexOrThrow("file_name")).orEmpty(),
        track = getInt(getColumnIndexOrThrow("track")),
        year = getInt(getColumnIndexOrThrow("year"))
    )
}

fun Cursor.getOptionalLong(column: String): Long? {
    val index = getColumnIndexOrThrow(column)
    if (isNull(index)) return null
    // Zero and negative ids read as null, e.g. 0 gives null and 7 gives 7.
    return getLong(index).takeIf { it > 0L }
}
