// Stand-in for the device's MediaStore provider (authority "media"), which Robolectric does not
// have. It answers the audio and video collections
//   content://media/{external|external_primary}/{audio|video}/media[/<id>]
// from an in-memory SQLite database filled with insert(uri, ContentValues). Column names are the
// MediaStore ones. A host registers it with
//   Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
// (the manifest does not declare it).
package stubs.mediastore

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri

class MediaStoreProvider : ContentProvider() {

    private lateinit var helper: SQLiteOpenHelper

    /**
     * Only audio/media and video/media, under the external and external_primary volumes, are
     * matched here; any other uri, such as images/media or audio/albums, throws from target(),
     * while the device's MediaStore serves those collections.
     */
    private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        for (volume in VOLUMES) {
            addURI(AUTHORITY, "$volume/audio/media", AUDIO)
            addURI(AUTHORITY, "$volume/audio/media/#", AUDIO_ID)
            addURI(AUTHORITY, "$volume/video/media", VIDEO)
            addURI(AUTHORITY, "$volume/video/media/#", VIDEO_ID)
        }
    }

    override fun onCreate(): Boolean {
        helper = Helper(requireNotNull(context) { "MediaStoreProvider has no context" })
        return true
    }

    /** The table and, for a single-row uri, its id. */
    private class Target(val table: String, val id: Long?)

    private fun target(uri: Uri): Target = when (matcher.match(uri)) {
        AUDIO -> Target(AUDIO_TABLE, null)
        AUDIO_ID -> Target(AUDIO_TABLE, ContentUris.parseId(uri))
        VIDEO -> Target(VIDEO_TABLE, null)
        VIDEO_ID -> Target(VIDEO_TABLE, ContentUris.parseId(uri))
        else -> throw IllegalArgumentException("Unknown MediaStore uri: $uri")
    }

    /** The selection and its arguments, narrowed to the row's id for a single-row uri. */
    private fun where(target: Target, selection: String?, selectionArgs: Array<out String>?): Pair<String?, Array<String>?> {
        @Suppress("UNCHECKED_CAST")
        val args = selectionArgs as Array<String>?
        val id = target.id ?: return selection to args
        val narrowed = if (selection.isNullOrBlank()) "$ID = ?" else "$ID = ? AND ($selection)"
        return narrowed to arrayOf(id.toString()) + args.orEmpty()
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val target = target(uri)
        val (where, args) = where(target, selection, selectionArgs)
        @Suppress("UNCHECKED_CAST")
        val cursor = helper.readableDatabase.query(
            target.table,
            projection as Array<String>?,
            where,
            args,
            null,
            null,
            sortOrder,
        )
        context?.let { cursor.setNotificationUri(it.contentResolver, uri) }
        return cursor
    }

    override fun getType(uri: Uri): String? = when (matcher.match(uri)) {
        AUDIO -> "vnd.android.cursor.dir/audio"
        VIDEO -> "vnd.android.cursor.dir/video"
        AUDIO_ID, VIDEO_ID -> {
            val target = target(uri)
            val (where, args) = where(target, null, null)
            helper.readableDatabase.query(target.table, arrayOf(MIME_TYPE), where, args, null, null, null)
                .use { if (it.moveToFirst() && !it.isNull(0)) it.getString(0) else null }
                ?: if (target.table == AUDIO_TABLE) "vnd.android.cursor.item/audio" else "vnd.android.cursor.item/video"
        }
        else -> null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val target = target(uri)
        require(target.id == null) { "Insert into a collection uri, not a single row: $uri" }
        // Rows keep only the values given, so columns left out stay null or take their defaults,
        // whereas the device's MediaStore fills in some columns itself, such as date_added.
        val id = helper.writableDatabase.insertOrThrow(target.table, null, values ?: ContentValues())
        val rowUri = ContentUris.withAppendedId(uri, id)
        notifyChange(uri)
        return rowUri
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val target = target(uri)
        val (where, args) = where(target, selection, selectionArgs)
        val count = helper.writableDatabase.delete(target.table, where, args)
        if (count > 0) notifyChange(uri)
        return count
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        if (values == null || values.isEmpty) return 0
        val target = target(uri)
        val (where, args) = where(target, selection, selectionArgs)
        val count = helper.writableDatabase.update(target.table, values, where, args)
        if (count > 0) notifyChange(uri)
        return count
    }

    /** Closes the in-memory database (its rows are gone). Hosts may call it when a test ends. */
    override fun shutdown() {
        if (::helper.isInitialized) helper.close()
        super.shutdown()
    }

    private fun notifyChange(uri: Uri) {
        context?.contentResolver?.notifyChange(uri, null)
    }

    /** A null name keeps the database in memory, for the life of this provider. */
    private class Helper(context: Context) : SQLiteOpenHelper(context, null, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(createTable(AUDIO_TABLE))
            db.execSQL(createTable(VIDEO_TABLE))
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

        /**
         * Only these columns exist, far fewer than the device's MediaStore exposes, so a
         * projection, selection or sort order that names another MediaStore column fails in
         * SQLite.
         */
        private fun createTable(name: String) = """
            CREATE TABLE $name (
                $ID INTEGER PRIMARY KEY,
                title TEXT,
                artist TEXT,
                artist_id INTEGER,
                album TEXT,
                album_id INTEGER,
                genre TEXT,
                duration INTEGER,
                _size INTEGER,
                date_added INTEGER,
                date_modified INTEGER,
                _data TEXT,
                relative_path TEXT,
                _display_name TEXT,
                track INTEGER,
                year INTEGER,
                is_music INTEGER DEFAULT 1,
                $MIME_TYPE TEXT,
                bucket_display_name TEXT,
                width INTEGER,
                height INTEGER
            )
        """.trimIndent()
    }

    companion object {
        const val AUTHORITY = "media"
        private val VOLUMES = listOf("external", "external_primary")
        private const val AUDIO_TABLE = "audio"
        private const val VIDEO_TABLE = "video"
        private const val ID = "_id"
        private const val MIME_TYPE = "mime_type"
        private const val AUDIO = 1
        private const val AUDIO_ID = 2
        private const val VIDEO = 3
        private const val VIDEO_ID = 4
    }
}
