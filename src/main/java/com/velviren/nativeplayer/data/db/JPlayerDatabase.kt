/*
 * Defines the app's SQLite schema at version 1 through SQLiteOpenHelper. onConfigure switches
 * foreign keys on for each opened connection, and onCreate builds every table and index in a new
 * file, library tables first and playback tables after. The CASCADE clauses tie favorites,
 * playlist entries, lyrics, history, counts and the queue to songs, so deleting or renumbering a
 * song cleans them up, while videos stands alone.
 */
package com.velviren.nativeplayer.data.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class JPlayerDatabase(
    context: Context
) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onConfigure(db: SQLiteDatabase) {
        // SQLite leaves foreign-key enforcement off per connection by default, so without this the
        // CASCADE rules below would not fire.
        db.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        // This runs only when the file has no stored version yet, so edits here do not reach
        // databases that already exist.
        createLibraryTables(db)
        createPlaybackTables(db)
    }

    private fun createLibraryTables(db: SQLiteDatabase) {
        // media_id is an INTEGER PRIMARY KEY, so it is the rowid, and every song_id column
        // elsewhere refers to it.
        db.execSQL(
            """
            CREATE TABLE songs (
                media_id INTEGER PRIMARY KEY,
                title TEXT NOT NULL,
                artist TEXT NOT NULL DEFAULT '',
                artist_id INTEGER,
                album TEXT NOT NULL DEFAULT '',
                album_id INTEGER,
                genre TEXT,
                duration INTEGER NOT NULL DEFAULT 0,
                size INTEGER NOT NULL DEFAULT 0,
                date_added INTEGER NOT NULL DEFAULT 0,
                date_modified INTEGER NOT NULL DEFAULT 0,
                path TEXT NOT NULL DEFAULT '',
                uri TEXT NOT NULL DEFAULT '',
                relative_path TEXT NOT NULL DEFAULT '',
                file_name TEXT NOT NULL DEFAULT '',
                track INTEGER NOT NULL DEFAULT 0,
                year INTEGER NOT NULL DEFAULT 0
            )
            """
        )
        db.execSQL("CREATE INDEX idx_songs_path ON songs(path)")
        // A NOCASE index serves only queries that compare or sort with the same collation, such as
        // ORDER BY title COLLATE NOCASE.
        db.execSQL("CREATE INDEX idx_songs_title ON songs(title COLLATE NOCASE)")
        db.execSQL("CREATE INDEX idx_songs_artist ON songs(artist COLLATE NOCASE)")
        db.execSQL("CREATE INDEX idx_songs_album ON songs(album_id)")
        db.execSQL("CREATE INDEX idx_songs_added ON songs(date_added)")
        db.execSQL("CREATE INDEX idx_songs_folder ON songs(relative_path)")
        // One row per favourite song: deleting the song deletes the favourite, and a changed
        // media_id is copied into song_id.
        db.execSQL(
            """
            CREATE TABLE favorites (
                song_id INTEGER PRIMARY KEY,
                added_at INTEGER NOT NULL,
                FOREIGN KEY (song_id) REFERENCES songs(media_id)
                    ON DELETE CASCADE ON UPDATE CASCADE
            )
            """
        )
        // Names are unique regardless of ASCII case, so inserting "Rock" after "rock" fails, and
        // AUTOINCREMENT keeps the ids of deleted playlists from being reused.
        db.execSQL(
            """
            CREATE TABLE playlists (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                name TEXT NOT NULL UNIQUE COLLATE NOCASE,
                created_at INTEGER NOT NULL,
                updated_at INTEGER NOT NULL
            )
            """
        )
        // The composite key allows a song only once per playlist, and order comes from position,
        // which the index below covers together with playlist_id.
        db.execSQL(
            """
            CREATE TABLE playlist_songs (
                playlist_id INTEGER NOT NULL,
                song_id INTEGER NOT NULL,
                position INTEGER NOT NULL,
                PRIMARY KEY (playlist_id, song_id),
                FOREIGN KEY (playlist_id) REFERENCES playlists(id)
                    ON DELETE CASCADE,
                FOREIGN KEY (song_id) REFERENCES songs(media_id)
                    ON DELETE CASCADE ON UPDATE CASCADE
            )
            """
        )
        db.execSQL("CREATE INDEX idx_playlist_songs ON playlist_songs(playlist_id, position)")
        db.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        // Paths that differ only in letter case count as the same excluded folder.
        db.execSQL("CREATE TABLE excluded_folders (path TEXT PRIMARY KEY COLLATE NOCASE)")
        db.execSQL(
            """
            CREATE TABLE lyrics_paths (
                song_id INTEGER PRIMARY KEY,
                path TEXT NOT NULL,
                FOREIGN KEY (song_id) REFERENCES songs(media_id)
                    ON DELETE CASCADE ON UPDATE CASCADE
            )
            """
        )
        db.execSQL("CREATE TABLE searches (query TEXT PRIMARY KEY COLLATE NOCASE, searched_at INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE eq_presets (name TEXT PRIMARY KEY COLLATE NOCASE, gains TEXT NOT NULL, created_at INTEGER NOT NULL)")
    }

    private fun createPlaybackTables(db: SQLiteDatabase) {
        // One row per play, so a song can appear many times; the two indexes serve newest-first
        // listing and per-song lookup.
        db.execSQL(
            """
            CREATE TABLE play_history (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                song_id INTEGER NOT NULL,
                played_at INTEGER NOT NULL,
                FOREIGN KEY (song_id) REFERENCES songs(media_id)
                    ON DELETE CASCADE ON UPDATE CASCADE
            )
            """
        )
        db.execSQL("CREATE INDEX idx_history_time ON play_history(played_at DESC)")
        db.execSQL("CREATE INDEX idx_history_song ON play_history(song_id)")
        // Holds a single count and last play time per song, and the index supports ordering by
        // most played.
        db.execSQL(
            """
            CREATE TABLE play_counts (
                song_id INTEGER PRIMARY KEY,
                play_count INTEGER NOT NULL DEFAULT 0,
                last_played INTEGER NOT NULL DEFAULT 0,
                FOREIGN KEY (song_id) REFERENCES songs(media_id)
                    ON DELETE CASCADE ON UPDATE CASCADE
            )
            """
        )
        db.execSQL("CREATE INDEX idx_counts ON play_counts(play_count DESC)")
        // position is the key, so each slot holds one song while the same song may fill several
        // slots.
        db.execSQL(
            """
            CREATE TABLE queue (
                position INTEGER PRIMARY KEY,
                song_id INTEGER NOT NULL,
                FOREIGN KEY (song_id) REFERENCES songs(media_id)
                    ON DELETE CASCADE ON UPDATE CASCADE
            )
            """
        )
        // Has no foreign keys, and last_position keeps its default of 0 until a position is saved.
        db.execSQL(
            """
            CREATE TABLE videos (
                media_id INTEGER PRIMARY KEY,
                title TEXT NOT NULL,
                path TEXT NOT NULL DEFAULT '',
                uri TEXT NOT NULL DEFAULT '',
                duration INTEGER NOT NULL DEFAULT 0,
                size INTEGER NOT NULL DEFAULT 0,
                date_added INTEGER NOT NULL DEFAULT 0,
                bucket TEXT NOT NULL DEFAULT '',
                width INTEGER NOT NULL DEFAULT 0,
                height INTEGER NOT NULL DEFAULT 0,
                last_position INTEGER NOT NULL DEFAULT 0
            )
            """
        )
    }

    /**
     * At version 1 this never runs; raising DATABASE_VERSION would call it and leave every
     * existing table unchanged.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    companion object {
        const val DATABASE_NAME = "jplayer.db"
        const val DATABASE_VERSION = 1
    }
}
