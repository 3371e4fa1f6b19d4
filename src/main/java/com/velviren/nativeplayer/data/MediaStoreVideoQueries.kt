/*
 * Loads the videos of one MediaStore collection, newest first, and turns each row into a
 * VideoItem. The requested columns depend on the Android release. Any column the cursor lacks
 * resolves to index -1, which the private cursor helpers turn into null, an empty string or zero
 * instead of throwing. Rows without a usable id are dropped. Each item's uri is built from the
 * collection uri and the row id, so it can be opened through the resolver even when no file path
 * is kept.
 */
package com.velviren.nativeplayer.data

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import com.velviren.nativeplayer.data.model.VideoItem

internal object MediaStoreVideoQueries {
    fun queryVideos(context: Context, collection: Uri): List<VideoItem> {
        val projection = buildList {
            add(MediaStore.Video.Media._ID)
            add(MediaStore.Video.Media.TITLE)
            add(MediaStore.Video.Media.DURATION)
            add(MediaStore.Video.Media.SIZE)
            add(MediaStore.Video.Media.DATE_ADDED)
            add(MediaStore.Video.Media.DISPLAY_NAME)
            add(MediaStore.Video.Media.DATA)
            // Bucket, width and height are requested only on Q and later; on older releases their
            // getColumnIndex calls below return -1, so those items get an empty bucket and zero
            // width and height.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                add(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)
                add(MediaStore.Video.Media.WIDTH)
                add(MediaStore.Video.Media.HEIGHT)
            }
        }.toTypedArray()

        val sortOrder = "${MediaStore.Video.Media.DATE_ADDED} DESC"
        // A null cursor from the resolver yields an empty list instead of an exception.
        val cursor = context.contentResolver.query(
            collection,
            projection,
            null,
            null,
            sortOrder,
        ) ?: return emptyList()

        return cursor.use {
            val idIndex = it.getColumnIndex(MediaStore.Video.Media._ID)
            // Without an id column no row can be keyed or given a content uri. This return leaves
            // queryVideos directly, and use still closes the cursor.
            if (idIndex < 0) {
                return emptyList()
            }
            val titleIndex = it.getColumnIndex(MediaStore.Video.Media.TITLE)
            val durationIndex = it.getColumnIndex(MediaStore.Video.Media.DURATION)
            val sizeIndex = it.getColumnIndex(MediaStore.Video.Media.SIZE)
            val dateAddedIndex = it.getColumnIndex(MediaStore.Video.Media.DATE_ADDED)
            val dataIndex = it.getColumnIndex(MediaStore.Video.Media.DATA)
            val displayNameIndex = it.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)
            val bucketIndex = it.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)
            val widthIndex = it.getColumnIndex(MediaStore.Video.Media.WIDTH)
            val heightIndex = it.getColumnIndex(MediaStore.Video.Media.HEIGHT)

            val results = mutableListOf<VideoItem>()
            while (it.moveToNext()) {
                val mediaId = it.getLong(idIndex)
                // Rows whose id is zero or negative are skipped, so every returned item has a
                // positive id.
                if (mediaId <= 0L) {
                    continue
                }

                val displayName = it.stringOrNull(displayNameIndex).orEmpty()
                val rawData = it.stringOrNull(dataIndex).orEmpty()
                val title = MediaStoreQueries.cleanTitle(it.stringOrNull(titleIndex), displayName)
                // Only absolute file paths are kept.
                val safePath = rawData.takeIf { path -> path.startsWith("/") }.orEmpty()
                // The id becomes the last path segment of the collection uri, e.g. id 42 gives the
                // collection uri followed by /42.
                val mediaUri = ContentUris.withAppendedId(collection, mediaId).toString()

                results += VideoItem(
                    id = mediaId,
                    title = title,
                    path = safePath,
                    uri = mediaUri,
                    durationMs = it.longOr(durationIndex),
                    sizeBytes = it.longOr(sizeIndex),
                    dateAdded = it.longOr(dateAddedIndex),
                    bucket = it.stringOrNull(bucketIndex).orEmpty(),
                    width = it.intOr(widthIndex),
                    height = it.intOr(heightIndex),
                    lastPositionMs = 0L,
                )
            }
            results
        }
    }

    /**
     * Index -1 (column absent) and SQL NULL both give null, so optional columns never throw.
     */
    private fun Cursor.stringOrNull(index: Int): String? {
        return if (index < 0 || isNull(index)) null else getString(index)
    }

    /**
     * Absent or NULL numeric columns give the fallback, 0 by default, e.g. a NULL duration becomes
     * 0 ms.
     */
    private fun Cursor.longOr(index: Int, fallback: Long = 0L): Long {
        return if (index < 0 || isNull(index)) fallback else getLong(index)
    }

    private fun Cursor.intOr(index: Int, fallback: Int = 0): Int {
        return if (index < 0 || isNull(index)) fallback else getInt(index)
    }
}
