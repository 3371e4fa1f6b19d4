/*
 * Persists player state in SQLite: key-value pairs in the settings table, the ordered play queue,
 * a lyrics file path per song, and named equalizer presets. Typed methods such as settings,
 * lastPosition, loadQueue and the scan helpers turn values into strings and back through getValue
 * and setValue. A missing or unparseable stored value falls back to a default instead of throwing.
 * The last position and the queue are each written inside one transaction, so their rows change
 * together. Every method goes through db, which reads database.writableDatabase again on each
 * access.
 */
package com.velviren.nativeplayer.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.velviren.nativeplayer.data.db.JPlayerDatabase
import com.velviren.nativeplayer.data.model.AppSettings
import com.velviren.nativeplayer.data.model.EqualizerPresetRecord
import org.json.JSONObject
import java.util.Locale

class SettingsRepository(
    private val database: JPlayerDatabase
) {
    private val db: SQLiteDatabase get() = database.writableDatabase

    fun settings(): AppSettings {
        val raw = getValue(KEY_SETTINGS)
        // A missing or empty entry, and below any exception from JSON parsing or fromJson, both
        // yield a default AppSettings.
        if (raw.isNullOrEmpty()) return AppSettings()
        return try {
            AppSettings.fromJson(JSONObject(raw))
        } catch (_: Exception) {
            AppSettings()
        }
    }

    fun saveSettings(settings: AppSettings) {
        setValue(KEY_SETTINGS, settings.toJson().toString())
    }

    /**
     * Reads at most one row and returns null when the key is absent.
     */
    fun getValue(key: String): String? =
        db.query(
            "settings",
            arrayOf("value"),
            "key = ?",
            arrayOf(key),
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }

    fun setValue(key: String, value: String) {
        val values = ContentValues().apply {
            put("key", key)
            put("value", value)
        }
        // With CONFLICT_REPLACE, a row that conflicts on a constraint is replaced rather than
        // making the insert fail.
        db.insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun removeValue(key: String) {
        db.delete("settings", "key = ?", arrayOf(key))
    }

    fun allValues(): Map<String, String> {
        // A linked map keeps the keys in the order the cursor returned them.
        val values = linkedMapOf<String, String>()
        db.query("settings", arrayOf("key", "value"), null, null, null, null, null).use { cursor ->
            while (cursor.moveToNext()) {
                values[cursor.getString(0)] = cursor.getString(1)
            }
        }
        return values
    }

    fun saveLastPosition(songId: Long, positionMs: Long) {
        // Both keys are committed together or not at all, so a stored song id is never paired with
        // a position from another write.
        db.beginTransaction()
        try {
            setValue(KEY_LAST_SONG, songId.toString())
            setValue(KEY_LAST_POSITION, positionMs.toString())
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun lastPosition(): Pair<Long?, Long> {
        val songId = getValue(KEY_LAST_SONG)?.toLongOrNull()
        // The song id stays null when absent or non-numeric, while the position defaults to 0,
        // e.g. a stored "abc" reads as 0.
        val positionMs = getValue(KEY_LAST_POSITION)?.toLongOrNull() ?: 0L
        return songId to positionMs
    }

    fun saveQueue(songIds: List<Long>, index: Int) {
        db.beginTransaction()
        try {
            // Every old queue row is dropped first, and rows are then written with positions 0 to
            // n-1, so an empty list leaves an empty queue but still stores the index.
            db.delete("queue", null, null)
            songIds.forEachIndexed { position, songId ->
                db.insertWithOnConflict(
                    "queue",
                    null,
                    ContentValues().apply {
                        put("position", position)
                        put("song_id", songId)
                    },
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            }
            // The index is stored as given and is not checked against the list size.
            setValue(KEY_QUEUE_INDEX, index.toString())
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun loadQueue(): Pair<List<Long>, Int> {
        val ids = mutableListOf<Long>()
        // Ordering by position restores the order saveQueue wrote.
        db.query("queue", arrayOf("song_id"), null, null, null, null, "position ASC")
            .use { cursor ->
                while (cursor.moveToNext()) {
                    ids.add(cursor.getLong(0))
                }
            }
        // A missing or non-numeric index reads as 0.
        val index = getValue(KEY_QUEUE_INDEX)?.toIntOrNull() ?: 0
        return ids to index
    }

    fun saveQueueIndex(index: Int) {
        setValue(KEY_QUEUE_INDEX, index.toString())
    }

    /**
     * Keeps the song and queue size the app reopens with; a null song clears the stored id.
     */
    fun putReopenState(songId: Long?, queueSize: Int) {
        if (songId == null) removeValue(KEY_REOPEN_SONG) else setValue(KEY_REOPEN_SONG, songId.toString())
        setValue(KEY_REOPEN_QUEUE_SIZE, queueSize.toString())
    }

    fun lastScanAt(): Long? =
        getValue(KEY_LAST_SCAN)?.toLongOrNull()

    fun setLastScanAt(epochMs: Long) {
        setValue(KEY_LAST_SCAN, epochMs.toString())
    }

    fun lyricsPath(songId: Long): String? =
        db.query(
            "lyrics_paths",
            arrayOf("path"),
            "song_id = ?",
            arrayOf(songId.toString()),
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }

    fun setLyricsPath(songId: Long, path: String) {
        db.insertWithOnConflict(
            "lyrics_paths",
            null,
            ContentValues().apply {
                put("song_id", songId)
                put("path", path)
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    fun clearLyricsPath(songId: Long) {
        db.delete("lyrics_paths", "song_id = ?", arrayOf(songId.toString()))
    }

    fun equalizerPresets(): List<EqualizerPresetRecord> {
        val presets = mutableListOf<EqualizerPresetRecord>()
        db.query("eq_presets", null, null, null, null, null, "created_at ASC").use { cursor ->
            while (cursor.moveToNext()) {
                // Unparseable parts are dropped, e.g. "3.0, x,-1.5" gives [3.0, -1.5].
                val gains = cursor.getString(cursor.getColumnIndexOrThrow("gains"))
                    ?.split(',')
                    ?.mapNotNull { it.trim().toFloatOrNull() }
                    .orEmpty()
                presets.add(
                    EqualizerPresetRecord(
                        name = cursor.getString(cursor.getColumnIndexOrThrow("name")) ?: "Custom",
                        gains = gains
                    )
                )
            }
        }
        return presets
    }

    fun saveEqualizerPreset(name: String, gains: List<Float>) {
        val trimmed = name.trim()
        // A blank name is ignored and nothing is written.
        if (trimmed.isEmpty()) return
        db.insertWithOnConflict(
            "eq_presets",
            null,
            ContentValues().apply {
                put("name", trimmed)
                // Locale.US keeps a dot as the decimal mark, so the comma split in
                // equalizerPresets can read it back, e.g. [3.0, -1.46] is stored as "3.0,-1.5".
                put("gains", gains.joinToString(",") { String.format(Locale.US, "%.1f", it) })
                put("created_at", System.currentTimeMillis())
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    fun deleteEqualizerPreset(name: String) {
        // The name is matched case-insensitively, so "Rock" also deletes "rock".
        db.delete("eq_presets", "name = ? COLLATE NOCASE", arrayOf(name))
    }

    companion object {
        private const val KEY_SETTINGS = "app_settings"
        private const val KEY_LAST_SONG = "last_song_id"
        private const val KEY_LAST_POSITION = "last_position_ms"
        private const val KEY_QUEUE_INDEX = "queue_index"
        private const val KEY_LAST_SCAN = "last_scan_at"
        private const val KEY_REOPEN_SONG = "reopen_song_id"
        private const val KEY_REOPEN_QUEUE_SIZE = "reopen_queue_size"
    }
}
