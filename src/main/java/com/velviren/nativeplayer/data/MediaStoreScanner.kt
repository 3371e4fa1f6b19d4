package com.velviren.nativeplayer.data

import android.content.Context

/**
 * Reads the device's audio from MediaStore into the songs table, leaving out excluded folders, and
 * records when the library was last scanned.
 */
class MediaStoreScanner(
    context: Context,
    private val music: MusicRepository,
    private val library: LibraryQueryRepository,
    private val settings: SettingsRepository,
) {
    private val appContext = context.applicationContext

    enum class Phase { Idle, Reading, Saving, Done, Error }

    data class Progress(
        val phase: Phase,
        val detail: String? = null,
        val done: Int = 0,
        val total: Int = 0,
    ) {
        val isBusy: Boolean get() = phase == Phase.Reading || phase == Phase.Saving

        /** Null until a total is known. */
        val fraction: Float? get() = if (total > 0) done.toFloat() / total else null

        val message: String? get() = detail
    }

    data class Outcome(val songs: SyncResult)

    fun scan(onProgress: (Progress) -> Unit): Outcome {
        onProgress(Progress(Phase.Reading, "Reading device media..."))
        val excluded = library.excludedFolders()
        // Excluded folders cover their subfolders too, matched without regard to case like the
        // excluded_folders table.
        val songs = MediaStoreQueries.querySongs(appContext, MediaStoreQueries.audioCollection()).filterNot { song ->
            excluded.any { folder ->
                song.relativePath.equals(folder, ignoreCase = true) ||
                    song.relativePath.startsWith("$folder/", ignoreCase = true)
            }
        }
        onProgress(Progress(Phase.Saving, "Saving ${songs.size} songs...", 0, songs.size))
        val result = music.syncSongs(songs) { done, total ->
            onProgress(Progress(Phase.Saving, "Saving $done of $total songs...", done, total))
        }
        settings.setLastScanAt(System.currentTimeMillis())
        onProgress(Progress(Phase.Done, "Library updated", result.total, result.total))
        return Outcome(result)
    }
}
