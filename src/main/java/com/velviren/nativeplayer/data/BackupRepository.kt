/*
 * Writes favorites, playlists, equalizer presets, excluded folders and settings into one indented
 * JSON document, and reads such a document back into the same repositories. Songs are stored by
 * file path, or by URI when there is no path, instead of by database id, so a restore matches them
 * against the current library by that reference. References that find no song are counted as
 * missing and dropped. Restore writes in a fixed order: favorites, playlists, excluded folders,
 * presets, then settings.
 */
package com.velviren.nativeplayer.data

import android.content.Context
import com.velviren.nativeplayer.data.model.AppSettings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class BackupRepository(
    context: Context,
    private val music: MusicRepository,
    private val playlists: PlaylistRepository,
    private val settings: SettingsRepository,
    private val library: LibraryQueryRepository,
) {
    private val appContext = context.applicationContext

    fun exportJson(): String {
        val songs = music.getSongs()
        // A song whose path is empty uses its URI instead. If both are empty the value is null, so
        // mapNotNull below drops that song from favorites and playlists.
        val paths = songs.associate { it.id to it.path.ifEmpty { it.uri }.ifEmpty { null } }
        val favorites = playlists.favoriteSongs()
        val playlistValues = playlists.playlists().map { playlist ->
            val playlistPaths = playlists.playlistSongs(playlist.id).mapNotNull { paths[it.id] }
            JSONObject()
                .put("name", playlist.name)
                .put("songs", JSONArray(playlistPaths))
        }
        val presetValues = settings.equalizerPresets().map { preset ->
            JSONObject()
                .put("name", preset.name)
                .put("gains", JSONArray(preset.gains))
        }
        // The format stamp is local time with no zone. Locale.US keeps the digits ASCII.
        // toString(2) indents the output by two spaces.
        return JSONObject()
            .put("app", "JPlayer")
            .put("format", 1)
            .put("exportedAt", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date()))
            .put("settings", settings.settings().toJson())
            .put("favorites", JSONArray(favorites.mapNotNull { paths[it.id] }))
            .put("playlists", JSONArray(playlistValues))
            .put("excludedFolders", JSONArray(library.excludedFolders()))
            .put("equalizerPresets", JSONArray(presetValues))
            .toString(2)
    }

    fun restoreJson(json: String): BackupRestoreResult {
        val root = JSONObject(json)
        // The JSONObject constructor throws on malformed text, and this check rejects a foreign
        // document before anything is written.
        require(root.optString("app") == "JPlayer") { "This file is not a JPlayer backup." }
        // Both the path and the URI of each song point to its id, so a backup holding either form
        // resolves. If two songs share a reference, the later song wins.
        val songIdByReference = buildMap {
            music.getSongs().forEach { song ->
                if (song.path.isNotEmpty()) put(song.path, song.id)
                if (song.uri.isNotEmpty()) put(song.uri, song.id)
            }
        }
        var matched = 0
        var missing = 0
        // The counters are shared by favorites and playlists, so a song listed in both is counted
        // twice. Null or empty entries are skipped without being counted.
        fun resolve(value: String?): Long? {
            if (value.isNullOrEmpty()) return null
            return songIdByReference[value].also { if (it == null) missing++ else matched++ }
        }

        val favoriteArray = root.optJSONArray("favorites")
        var favoritesRestored = 0
        if (favoriteArray != null) {
            // A missing or null element reads as an empty string and is skipped. A non-string
            // element is looked up by its text form.
            val favoriteIds = (0 until favoriteArray.length()).mapNotNull { index ->
                resolve(favoriteArray.optString(index))
            }
            if (favoriteIds.isNotEmpty()) playlists.setFavoriteForSongs(favoriteIds, true)
            // This counts resolved ids, including duplicates, not distinct songs.
            favoritesRestored = favoriteIds.size
        }

        val playlistArray = root.optJSONArray("playlists")
        var playlistsRestored = 0
        if (playlistArray != null) {
            for (index in 0 until playlistArray.length()) {
                val item = playlistArray.optJSONObject(index) ?: continue
                val name = item.optString("name").trim()
                // A blank name skips the whole entry and its songs.
                val playlist = if (name.isNotEmpty()) {
                    try {
                        playlists.createPlaylist(name)
                    } catch (conflict: PlaylistNameConflict) {
                        // On a name clash, the existing playlist with the same name, ignoring
                        // case, is reused and the songs are appended to it. It still counts as
                        // restored.
                        playlists.playlists().firstOrNull { current -> current.name.equals(name, ignoreCase = true) }
                    }
                } else {
                    null
                }
                if (playlist == null) continue
                val songArray = item.optJSONArray("songs")
                if (songArray != null) {
                    val ids = (0 until songArray.length()).mapNotNull { resolve(songArray.optString(it)) }
                    // This runs even when no song resolved.
                    playlists.addSongsToPlaylist(playlist.id, ids)
                }
                playlistsRestored++
            }
        }

        // Favorites and playlists are resolved before this point, so songs inside a restored
        // excluded folder still match before excludeFolder deletes their rows.
        root.optJSONArray("excludedFolders")?.let { array ->
            for (index in 0 until array.length()) {
                val folder = array.optString(index).trim()
                if (folder.isNotEmpty()) library.excludeFolder(folder)
            }
        }

        root.optJSONArray("equalizerPresets")?.let { array ->
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val name = item.optString("name").trim()
                if (name.isEmpty()) continue
                val gains = mutableListOf<Float>()
                item.optJSONArray("gains")?.let { gainArray ->
                    for (gainIndex in 0 until gainArray.length()) {
                        // Non-numeric gains become 0. The number of gains is not checked here.
                        gains += gainArray.optDouble(gainIndex, 0.0).toFloat()
                    }
                }
                settings.saveEqualizerPreset(name, gains)
            }
        }

        var settingsRestored = false
        // Settings are saved only when the key holds an object. A missing key leaves the current
        // settings untouched.
        root.optJSONObject("settings")?.let { values ->
            settings.saveSettings(AppSettings.fromJson(values))
            settingsRestored = true
        }
        return BackupRestoreResult(
            favoritesRestored = favoritesRestored,
            playlistsRestored = playlistsRestored,
            songsMatched = matched,
            songsMissing = missing,
            settingsRestored = settingsRestored,
        )
    }
}
