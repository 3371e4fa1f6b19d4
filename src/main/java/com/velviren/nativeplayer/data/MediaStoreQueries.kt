/*
 * Reads the device's music from MediaStore into Song values. querySongs asks the given collection
 * for rows flagged as music, sorted by title. It maps each row through cleanTitle and two cursor
 * helpers that turn missing columns and NULLs into null text or zero. Each song's uri is the
 * collection uri with the media id appended. Columns that exist only on newer Android versions are
 * requested only there, so on older versions those fields read as missing.
 */
package com.velviren.nativeplayer.data

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import com.velviren.nativeplayer.data.model.Song
import java.io.File

internal object MediaStoreQueries {
    /**
     * A blank or missing title falls back to the file name without its extension.
     */
    fun cleanTitle(title: String?, displayName: String): String =
        title?.trim()?.takeIf { it.isNotEmpty() }
            ?: displayName.substringBeforeLast('.').trim().ifEmpty { "Untitled" }

    /**
     * On Android 10 and later this is the external volume's content uri; before that it is the
     * older constant. Whatever uri reaches querySongs is used both for the query and as the prefix
     * of every song uri.
     */
    fun audioCollection(): Uri =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        } else {
            @Suppress("DEPRECATION")
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        }

    /**
     * Returns an empty list when the resolver gives no cursor or the id column is absent.
     */
    fun querySongs(context: Context, collection: Uri): List<Song> {
        val projection = buildList {
            add(MediaStore.Audio.Media._ID)
            add(MediaStore.Audio.Media.TITLE)
            add(MediaStore.Audio.Media.ARTIST)
            add(MediaStore.Audio.Media.ARTIST_ID)
            add(MediaStore.Audio.Media.ALBUM)
            add(MediaStore.Audio.Media.ALBUM_ID)
            add(MediaStore.Audio.Media.DURATION)
            add(MediaStore.Audio.Media.SIZE)
            add(MediaStore.Audio.Media.DATE_ADDED)
            add(MediaStore.Audio.Media.DATE_MODIFIED)
            add(MediaStore.Audio.Media.DISPLAY_NAME)
            add(MediaStore.Audio.Media.DATA)
            add(MediaStore.Audio.Media.TRACK)
            add(MediaStore.Audio.Media.YEAR)
            // The folder is a column of its own from Android 10 and the genre from Android 11; on
            // older versions the folder comes from the file path and the genre stays empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) add(MediaStore.Audio.Media.RELATIVE_PATH)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) add(MediaStore.Audio.Media.GENRE)
        }.toTypedArray()

        // Only rows with IS_MUSIC set are returned, so audio not flagged as music is left out.
        val cursor = context.contentResolver.query(
            collection,
            projection,
            "${MediaStore.Audio.Media.IS_MUSIC} != 0",
            null,
            "${MediaStore.Audio.Media.TITLE} ASC",
        ) ?: return emptyList()

        return cursor.use {
            val idIndex = it.getColumnIndex(MediaStore.Audio.Media._ID)
            // This return leaves querySongs itself, and cursor.use still closes the cursor on the
            // way out.
            if (idIndex < 0) return emptyList()
            val results = mutableListOf<Song>()
            while (it.moveToNext()) {
                val mediaId = it.getLong(idIndex)
                // Ids of 0 or less are skipped, so every returned song has a positive id for its
                // uri.
                if (mediaId <= 0L) continue
                val displayName = it.string(MediaStore.Audio.Media.DISPLAY_NAME).orEmpty()
                // Only an absolute path is kept; anything else becomes "". File("").parent is
                // null, so such a row gets an empty folder on older versions.
                val path = it.string(MediaStore.Audio.Media.DATA).orEmpty().takeIf { data -> data.startsWith("/") }.orEmpty()
                // From Android 10 this is RELATIVE_PATH, e.g. "Music/Rock/". When that is null,
                // the parent directory is used with the primary storage prefix cut off:
                // "/storage/emulated/0/Music/Rock/a.mp3" gives "/Music/Rock", which the trim below
                // turns into "Music/Rock".
                val folder = it.string(MediaStore.Audio.Media.RELATIVE_PATH)
                    ?: File(path).parent?.removePrefix("/storage/emulated/0").orEmpty()
                results += Song(
                    id = mediaId,
                    title = cleanTitle(it.string(MediaStore.Audio.Media.TITLE), displayName),
                    artist = it.string(MediaStore.Audio.Media.ARTIST).orEmpty(),
                    artistId = it.long(MediaStore.Audio.Media.ARTIST_ID).takeIf { id -> id > 0 },
                    album = it.string(MediaStore.Audio.Media.ALBUM).orEmpty(),
                    albumId = it.long(MediaStore.Audio.Media.ALBUM_ID).takeIf { id -> id > 0 },
                    genre = it.string(MediaStore.Audio.Media.GENRE)?.takeIf { genre -> genre.isNotBlank() },
                    durationMs = it.long(MediaStore.Audio.Media.DURATION),
                    sizeBytes = it.long(MediaStore.Audio.Media.SIZE),
                    dateAdded = it.long(MediaStore.Audio.Media.DATE_ADDED),
                    dateModified = it.long(MediaStore.Audio.Media.DATE_MODIFIED),
                    path = path,
                    uri = ContentUris.withAppendedId(collection, mediaId).toString(),
                    // Stored in the same form as excluded folders: "Music/Rock/" becomes "Music/Rock".
                    relativePath = folder.replace('\\', '/').trim('/'),
                    fileName = displayName,
                    track = it.long(MediaStore.Audio.Media.TRACK).toInt(),
                    year = it.long(MediaStore.Audio.Media.YEAR).toInt(),
                )
            }
            results
        }
    }

    /** A missing column and SQL NULL read alike: null text, 0 numbers. */
    private fun Cursor.string(column: String): String? {
        // A column absent from the projection, such as GENRE before Android 11, gives index -1 and
        // so reads as null.
        val index = getColumnIndex(column)
        return if (index < 0 || isNull(index)) null else getString(index)
    }

    /**
     * Follows the same rule as string: missing or NULL reads as 0. Callers turn 0 into a null
     * artist or album id through takeIf, and keep it as 0 for duration, size, dates, track and
     * year.
     */
    private fun Cursor.long(column: String): Long {
        val index = getColumnIndex(column)
        return if (index < 0 || isNull(index)) 0L else getLong(index)
    }
}
