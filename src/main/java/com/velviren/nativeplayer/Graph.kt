/*
 * Holds the app-wide shared objects. init builds one database from the application context and
 * wraps it in the settings, library, music, video and playlist repositories. It then builds the
 * scanner and the backup repository on top of those repositories, and creates the equalizer,
 * playback controller and artwork loader. Each property is lateinit with a private setter, so only
 * init assigns them, and reading any of them before init has run throws.
 */
package com.velviren.nativeplayer

import android.content.Context
import com.velviren.nativeplayer.data.ArtworkRepository
import com.velviren.nativeplayer.data.BackupRepository
import com.velviren.nativeplayer.data.LibraryQueryRepository
import com.velviren.nativeplayer.data.MediaStoreScanner
import com.velviren.nativeplayer.data.MusicRepository
import com.velviren.nativeplayer.data.PlaylistRepository
import com.velviren.nativeplayer.data.SettingsRepository
import com.velviren.nativeplayer.data.VideoRepository
import com.velviren.nativeplayer.data.db.JPlayerDatabase
import com.velviren.nativeplayer.playback.EqualizerController
import com.velviren.nativeplayer.playback.PlaybackController

/** The app's parts, created once from the application context by [JPlayerApp]. */
object Graph {
    lateinit var settings: SettingsRepository
        private set
    lateinit var library: LibraryQueryRepository
        private set
    lateinit var music: MusicRepository
        private set
    lateinit var videos: VideoRepository
        private set
    lateinit var playlists: PlaylistRepository
        private set
    lateinit var scanner: MediaStoreScanner
        private set
    lateinit var equalizer: EqualizerController
        private set
    lateinit var playback: PlaybackController
        private set
    lateinit var backup: BackupRepository
        private set
    lateinit var artwork: ArtworkRepository
        private set

    /**
     * Calling init again replaces every property with new instances, including a new database.
     */
    fun init(context: Context) {
        // Only the application context is handed to the objects built here.
        val app = context.applicationContext
        // One database shared by every repository.
        val database = JPlayerDatabase(app)
        settings = SettingsRepository(database)
        library = LibraryQueryRepository(database)
        music = MusicRepository(database)
        videos = VideoRepository(database)
        playlists = PlaylistRepository(database)
        // Built after music, library and settings because it takes them as arguments; backup below
        // follows the same order.
        scanner = MediaStoreScanner(app, music, library, settings)
        equalizer = EqualizerController()
        playback = PlaybackController(app)
        backup = BackupRepository(app, music, playlists, settings, library)
        artwork = ArtworkRepository(app)
    }
}
