/*
 * Loads song artwork and video thumbnails. From Android 10 it uses ContentResolver.loadThumbnail;
 * before that it uses the album-art uri or the older thumbnail API. Each result is kept in a map
 * keyed by kind and id. Both loaders go through cached, which holds the map's lock only around the
 * lookup and the store, so loading itself runs outside the lock.
 */
package com.velviren.nativeplayer.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Size
import com.velviren.nativeplayer.data.model.Song
import com.velviren.nativeplayer.data.model.VideoItem

/**
 * Album art and video thumbnails loaded through the content resolver. Results, misses included,
 * are kept until [clear].
 */
class ArtworkRepository(context: Context) {
    private val resolver = context.applicationContext.contentResolver
    private val cache = HashMap<String, Bitmap?>()

    fun artwork(song: Song): Bitmap? = cached("song:${song.id}") {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resolver.loadThumbnail(Uri.parse(song.uri), Size(SIZE, SIZE), null)
        } else {
            // Without an album id the result is null, and that null is cached as a miss.
            song.albumId?.let { id ->
                resolver.openInputStream(Uri.parse("content://media/external/audio/albumart/$id"))
                    ?.use(BitmapFactory::decodeStream)
            }
        }
    }

    fun videoThumbnail(video: VideoItem): Bitmap? = cached("video:${video.id}") {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Requests a 16:9 frame, 512 by 288.
            resolver.loadThumbnail(Uri.parse(video.uri), Size(SIZE, SIZE * 9 / 16), null)
        } else {
            @Suppress("DEPRECATION")
            MediaStore.Video.Thumbnails.getThumbnail(resolver, video.id, MediaStore.Video.Thumbnails.MINI_KIND, null)
        }
    }

    fun clear() = synchronized(cache) { cache.clear() }

    /** A failed load is kept as a miss, so the placeholder shows without asking again. */
    private fun cached(key: String, load: () -> Bitmap?): Bitmap? {
        // Two threads asking for the same uncached key may both load it, and the second store
        // overwrites the first.
        synchronized(cache) { if (cache.containsKey(key)) return cache[key] }
        // Any exception from the loader becomes a cached null.
        val bitmap = runCatching(load).getOrNull()
        synchronized(cache) { cache[key] = bitmap }
        return bitmap
    }

    private companion object {
        const val SIZE = 512
    }
}
