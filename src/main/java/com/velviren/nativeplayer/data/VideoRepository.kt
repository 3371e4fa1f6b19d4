/*
 * Mirrors a list of video entries into the videos table and reads them back, newest first.
 * syncVideos reconciles the table with a fresh list inside one transaction. updateVideoPosition
 * writes only last_position, a column the sync never sets, so saved positions survive later syncs.
 */
package com.velviren.nativeplayer.data

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.velviren.nativeplayer.data.db.JPlayerDatabase
import com.velviren.nativeplayer.data.model.VideoItem

class VideoRepository(private val database: JPlayerDatabase) {
    /**
     * Each access goes through the helper, which opens the file on first use and returns its
     * cached connection after that.
     */
    private val db: SQLiteDatabase get() = database.writableDatabase

    /**
     * A new list is built on every read, so callers get a snapshot rather than a live view.
     */
    val videos: List<VideoItem> get() {
        val out = mutableListOf<VideoItem>()
        db.query("videos", null, null, null, null, null, "date_added DESC").use { cursor ->
            while (cursor.moveToNext()) out.add(cursor.toVideo())
        }
        return out
    }

    fun syncVideos(mediaVideos: List<VideoItem>): SyncResult {
        db.beginTransaction()
        var inserted = 0; var updated = 0; var removed = 0
        try {
            val existing = HashSet<Long>()
            db.rawQuery("SELECT media_id FROM videos", null).use { cursor ->
                while (cursor.moveToNext()) existing.add(cursor.getLong(0))
            }
            val seen = HashSet<Long>()
            mediaVideos.forEach { video ->
                if (video.id <= 0) return@forEach
                seen.add(video.id)
                val values = ContentValues().apply {
                    put("media_id", video.id)
                    put("title", video.title)
                    put("path", video.path)
                    put("uri", video.uri)
                    put("duration", video.durationMs)
                    put("size", video.sizeBytes)
                    put("date_added", video.dateAdded)
                    put("bucket", video.bucket)
                    put("width", video.width)
                    put("height", video.height)
                }
                // existing is read once before the loop, so a new id that repeats in the list
                // takes the insert branch again, and CONFLICT_IGNORE drops the second row.
                if (existing.contains(video.id)) {
                    db.update("videos", values, "media_id = ?", arrayOf(video.id.toString())); updated++
                } else {
                    db.insertWithOnConflict("videos", null, values, SQLiteDatabase.CONFLICT_IGNORE); inserted++
                }
            }
            // Delete stored videos that the media list no longer contains, in batches of 400 ids
            existing.filterNot(seen::contains).chunked(400).forEach { ids ->
                val placeholders = ids.joinToString(",") { "?" }
                // For 1000 stale ids the chunks are 400, 400 and 200, giving three DELETE
                // statements whose bound-parameter counts stay within SQLite's limit.
                removed += db.delete("videos", "media_id IN ($placeholders)", ids.map { it.toString() }.toTypedArray())
            }
            // Without this call endTransaction rolls everything back, so an exception anywhere
            // above leaves the table unchanged.
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        // The first value is the full input size, counting skipped and repeated entries.
        return SyncResult(mediaVideos.size, inserted, updated, removed)
    }

    fun updateVideoPosition(videoId: Long, positionMs: Long) {
        // A videoId with no stored row updates nothing and raises no error.
        db.update("videos", ContentValues().apply { put("last_position", positionMs) }, "media_id = ?", arrayOf(videoId.toString()))
    }

    private fun Cursor.toVideo() = VideoItem(
        id = long("media_id"), title = string("title") ?: "Video",
        path = string("path").orEmpty(), uri = string("uri").orEmpty(),
        durationMs = long("duration"), sizeBytes = long("size"),
        dateAdded = long("date_added"), bucket = string("bucket").orEmpty(),
        width = int("width"), height = int("height"),
        lastPositionMs = long("last_position")
    )

    /**
     * getColumnIndexOrThrow throws if the column is absent, and the index is looked up again for
     * every row read.
     */
    private fun Cursor.long(column: String) = getLong(getColumnIndexOrThrow(column))
    private fun Cursor.int(column: String) = getInt(getColumnIndexOrThrow(column))
    private fun Cursor.string(column: String): String? = getString(getColumnIndexOrThrow(column))
}
