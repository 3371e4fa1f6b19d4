/*
 * Keeps the app's screen state in StateFlows plus a one-shot message SharedFlow, and turns UI
 * actions into calls on the Graph services, moving storage work onto Dispatchers.IO inside
 * viewModelScope. Building it connects playback, starts collectors on playback events and state,
 * and launches a first refresh, but the library snapshot loads only once onPermissionResult
 * reports a grant. Most actions follow one path: write through Graph off the main thread, re-read
 * the affected data, then copy it into the matching backing flow so screens update. Queue, smart
 * lists and playlists are re-read after changes that can alter them, and settings change in memory
 * before they are persisted. Several backing flows are internal so helper functions in this
 * package can write them.
 */
package com.velviren.nativeplayer.ui

import android.app.Application
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.velviren.nativeplayer.Graph
import com.velviren.nativeplayer.core.EqualizerPresets
import com.velviren.nativeplayer.core.LyricsDocument
import com.velviren.nativeplayer.core.LyricsParser
import com.velviren.nativeplayer.core.Permissions
import com.velviren.nativeplayer.data.BackupRestoreResult
import com.velviren.nativeplayer.data.MediaStoreScanner
import com.velviren.nativeplayer.data.PlaylistNameConflict
import com.velviren.nativeplayer.data.model.AppSettings
import com.velviren.nativeplayer.data.model.EqualizerPresetRecord
import com.velviren.nativeplayer.data.model.Playlist
import com.velviren.nativeplayer.data.model.SmartPlaylist
import com.velviren.nativeplayer.data.model.Song
import com.velviren.nativeplayer.data.model.SongSort
import com.velviren.nativeplayer.data.model.ThemeSetting
import com.velviren.nativeplayer.data.model.VideoItem
import com.velviren.nativeplayer.playback.PlaybackEvent
import com.velviren.nativeplayer.playback.PlaybackUiState
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.velviren.nativeplayer.ui.restoreBackup as restoreBackupWork

/** All UI state, owned in one ViewModel and exposed as typed flows. */
class JPlayerViewModel(application: Application) : AndroidViewModel(application) {

    // Library
    private val _library = MutableStateFlow(LibraryUiState())
    /**
     * Holds the snapshot, loading flag, error text and permission flag; a successful loadLibrary
     * replaces it with a new state that keeps only hasPermission, while a failure patches just
     * loading and error.
     */
    val library: StateFlow<LibraryUiState> = _library.asStateFlow()

    /**
     * Seeded by reading the stored settings when the ViewModel is built; updateSettings changes it
     * before persisting, so readers see a new value before the write finishes.
     */
    internal val _settings = MutableStateFlow(Graph.settings.settings())
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    internal val _favorites = MutableStateFlow<Set<Long>>(emptySet())
    val favorites: StateFlow<Set<Long>> = _favorites.asStateFlow()

    internal val _playlists = MutableStateFlow<List<Playlist>>(emptyList())
    val playlists: StateFlow<List<Playlist>> = _playlists.asStateFlow()

    private val _queue = MutableStateFlow<List<Song>>(emptyList())
    val queue: StateFlow<List<Song>> = _queue.asStateFlow()

    internal val _scan = MutableStateFlow(MediaStoreScanner.Progress(MediaStoreScanner.Phase.Idle))
    val scan: StateFlow<MediaStoreScanner.Progress> = _scan.asStateFlow()

    // Messages
    internal val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    /**
     * One-shot messages with no replay: a message sent while nothing collects is lost, and with a
     * slow collector up to 8 wait in the buffer, after which tryEmit returns false and the message
     * is dropped instead of suspending.
     */
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    internal val _videos = MutableStateFlow<List<VideoItem>>(emptyList())
    val videos: StateFlow<List<VideoItem>> = _videos.asStateFlow()

    internal val _excludedFolders = MutableStateFlow<List<String>>(emptyList())
    val excludedFolders: StateFlow<List<String>> = _excludedFolders.asStateFlow()

    internal val _eqPresets = MutableStateFlow<List<EqualizerPresetRecord>>(emptyList())
    val equalizerPresets: StateFlow<List<EqualizerPresetRecord>> = _eqPresets.asStateFlow()

    internal val _sleep = MutableStateFlow(SleepTimerState())
    /**
     * A default SleepTimerState is the idle state; startSleep fills endsAt and remainingMs,
     * sleepAtEndOfTrack sets endOfTrack, and finishSleep sets justFinished.
     */
    val sleepTimer: StateFlow<SleepTimerState> = _sleep.asStateFlow()

    private val _recentlyPlayed = MutableStateFlow<List<Song>>(emptyList())
    val recentlyPlayed: StateFlow<List<Song>> = _recentlyPlayed.asStateFlow()

    private val _recentlyAdded = MutableStateFlow<List<Song>>(emptyList())
    val recentlyAdded: StateFlow<List<Song>> = _recentlyAdded.asStateFlow()

    private val _mostPlayed = MutableStateFlow<List<Song>>(emptyList())
    val mostPlayed: StateFlow<List<Song>> = _mostPlayed.asStateFlow()

    private val _smartCounts = MutableStateFlow<Map<SmartPlaylist, Int>>(emptyMap())
    val smartCounts: StateFlow<Map<SmartPlaylist, Int>> = _smartCounts.asStateFlow()

    private val _searchResults = MutableStateFlow<List<Song>>(emptyList())
    val searchResults: StateFlow<List<Song>> = _searchResults.asStateFlow()

    internal val _searchHistory = MutableStateFlow<List<String>>(emptyList())
    val searchHistory: StateFlow<List<String>> = _searchHistory.asStateFlow()

    private val _searching = MutableStateFlow(false)
    val searching: StateFlow<Boolean> = _searching.asStateFlow()

    /**
     * Exposed directly from the playback service, so there is no local backing flow to update.
     */
    val playback: StateFlow<PlaybackUiState> = Graph.playback.state

    /**
     * Becomes true on the first granted result and is never reset; with the hasPermission check it
     * turns a repeated, unchanged grant into a no-op.
     */
    private var initialized = false
    /**
     * The pending debounced search; each new query cancels it, and withContext checks for
     * cancellation on return, so an outdated query never writes its results.
     */
    private var searchJob: Job? = null
    /**
     * The timed sleep countdown; every sleep action cancels it first, so at most one countdown
     * runs.
     */
    private var sleepTicker: Job? = null

    init {
        // Playback is connected before the collectors start and before the refresh, which all read
        // Graph.playback.
        Graph.playback.connect()
        observePlayback()
        refreshAll()
    }

    // region Library

    fun onPermissionResult(granted: Boolean) {
        // Example: a second grant after a successful one returns here and does not reload the
        // library; a change from granted to denied still passes.
        if (initialized && _library.value.hasPermission == granted) return
        _library.value = _library.value.copy(
            hasPermission = granted,
            loading = granted,
        )
        if (granted) {
            initialized = true
            // The stale check reads the loaded snapshot, so it waits for the load to finish.
            viewModelScope.launch { loadLibrary().join(); maybeAutoScan() }
        } else {
            _library.value = _library.value.copy(loading = false)
        }
    }

    /**
     * Runs refreshAllWork on the IO dispatcher, then refreshes videos only when video permission
     * is held; refreshVideos checks that permission again on its own.
     */
    internal fun refreshAll() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                refreshAllWork()
            }
            if (Permissions.hasVideo(getApplication<Application>())) {
                refreshVideos()
            }
        }
    }

    /**
     * Returns the Job so onPermissionResult can wait for the snapshot before judging staleness;
     * loading is set and any old error cleared before the IO work.
     */
    internal fun loadLibrary() = viewModelScope.launch {
        _library.value = _library.value.copy(loading = true, error = null)
        // The task is invoked with the IO coroutine scope as its argument and yields a Result that
        // decides the new state below.
        val result = withContext(Dispatchers.IO) { LoadLibraryTask()(this) }
        _library.value = result.fold(
            onSuccess = { snapshot ->
                LibraryUiState(
                    snapshot = snapshot,
                    loading = false,
                    hasPermission = _library.value.hasPermission,
                )
            },
            onFailure = {
                _library.value.copy(loading = false, error = it.message)
            },
        )
        // Smart lists refresh only after a successful load, but the queue restore is tried either
        // way.
        if (result.isSuccess) refreshSmartLists()
        restoreQueue()
    }

    private fun maybeAutoScan() {
        val snapshot = _library.value.snapshot
        // Stale when the snapshot is empty, when lastScanAt is null (the let yields null, and null
        // != false is true), or when the last scan is over 24 hours old. Example: a scan 25 hours
        // ago gives true, one 2 hours ago gives false.
        val stale = snapshot.isEmpty || snapshot.lastScanAt?.let {
            System.currentTimeMillis() - it > TimeUnit.HOURS.toMillis(24)
        } != false
        // Both scanOnLaunch and staleness are needed to start a scan; scan() also refuses while
        // one is busy.
        if (_settings.value.scanOnLaunch && stale) scan()
    }

    fun scan() {
        // A call while the current progress reports busy does nothing, so taps cannot start
        // overlapping scans.
        if (_scan.value.isBusy) return
        viewModelScope.launch {
            // Progress moves to Reading before the IO work starts, so the UI shows activity at
            // once.
            _scan.value = MediaStoreScanner.Progress(MediaStoreScanner.Phase.Reading, detail = "Reading device media...")
            withContext(Dispatchers.IO) {
                scanResult(this@JPlayerViewModel)
            }.onSuccess { result ->
                _messages.tryEmit(
                    buildString {
                        append("Library updated")
                        // Example: total 120, added 5, removed 2 builds "Library updated - 120
                        // songs, 5 new, 2 removed".
                        append(" - ${result.songs.total} songs")
                        append(", ${result.songs.added} new")
                        append(", ${result.songs.removed} removed")
                    },
                )
                // After a successful scan both the library snapshot and the other lists are read
                // again.
                loadLibrary()
                refreshAll()
            }.onFailure { error ->
                val message = friendlyScanError(error)
                // The progress keeps the friendly text, so the scan screen can show it next to the
                // message.
                _scan.value = MediaStoreScanner.Progress(MediaStoreScanner.Phase.Error, detail = message)
                _messages.tryEmit(friendlyScanError(error))
            }
        }
    }

    /** Turns a scan failure into a message for the user. */
    private fun friendlyScanError(error: Throwable): String {
        // Matching ignores case, and a null message becomes empty and falls to the generic text.
        // Example: "Permission Denial: reading media" lowercases, contains "permission" and gets
        // the permission hint.
        val raw = error.message.orEmpty().lowercase()
        return if ("permission" in raw || "security" in raw) {
            "Media permission is required to read your music."
        } else {
            "Scan failed. Please try again."
        }
    }

    /**
     * Lets screens post through the same stream, under the same buffer and no-replay rules.
     */
    fun sendMessage(text: String) {
        _messages.tryEmit(text)
    }

    // endregion

    // region Playback

    private fun observePlayback() {
        // Each collector gets its own launch because collecting a long-lived flow suspends, so
        // collecting them one after another in a single coroutine would block the later ones.
        viewModelScope.launch {
            Graph.playback.events.collect(PlaybackEventCollector(this@JPlayerViewModel))
        }
        viewModelScope.launch {
            QueueRevisionFlow(Graph.playback.state).collect(SyncQueueCollector(this@JPlayerViewModel))
        }

        viewModelScope.launch {
            // Persists the current song id and queue size for reopening; distinctUntilChanged
            // means state updates that leave both values unchanged cause no write.
            Graph.playback.state
                .map { it.currentSongId to it.queueSize }
                .distinctUntilChanged()
                .collect { (songId, queueSize) ->
                    Graph.settings.putReopenState(songId, queueSize)
                }
        }
    }

    /**
     * Called after each queue change made directly here; moves instead rely on the queue revision
     * collector started in observePlayback.
     */
    internal fun syncQueue() = viewModelScope.launch {
        val ids = Graph.playback.queueIds()
        // An empty queue skips the IO hop. Ids with no song in the library are dropped, so
        // this list can be shorter than the player's queue.
        _queue.value = if (ids.isEmpty()) {
            emptyList()
        } else {
            withContext(Dispatchers.IO) {
                syncQueueSongs(ids)
            }
        }
    }

    private fun restoreQueue() = viewModelScope.launch {
        // Restores only into an empty player, so a live queue is never replaced by the saved one.
        if (Graph.playback.state.value.queueSize > 0) return@launch
        val saved = withContext(Dispatchers.IO) {
            // The resume setting is read inside the IO block; when it is off, or restoreQueueSetup
            // yields null, nothing is restored.
            if (_settings.value.resumeLastSession) restoreQueueSetup() else null
        } ?: return@launch
        // The saved triple's parts are passed in order to the player's restoreQueue.
        Graph.playback.restoreQueue(saved.first, saved.second, saved.third)
        // Resyncs so the visible list matches the restored queue.
        syncQueue()
    }

    /** Play [songs], optionally starting at [startIndex] and shuffling. */
    fun playSongs(songs: List<Song>, startIndex: Int = 0, shuffle: Boolean = false) {
        // An empty list is ignored and the player keeps its current queue.
        if (songs.isEmpty()) return
        Graph.playback.playSongs(songs, startIndex, shuffle)
        syncQueue()
    }

    /**
     * An empty smart list reaches playSongs and is ignored without a message, unlike playPlaylist,
     * which reports an empty playlist.
     */
    fun playSmart(type: SmartPlaylist) = viewModelScope.launch {
        playSongs(withContext(Dispatchers.IO) { Graph.playlists.smartSongs(type) })
    }

    fun playPlaylist(playlistId: Long) = viewModelScope.launch {
        val songs = withContext(Dispatchers.IO) { Graph.playlists.playlistSongs(playlistId) }
        if (songs.isEmpty()) _messages.tryEmit("This playlist is empty") else playSongs(songs)
    }

    fun togglePlayPause() = Graph.playback.toggle()
    fun next() = Graph.playback.next()
    fun previous() = Graph.playback.previous()
    fun seekTo(positionMs: Long) = Graph.playback.seekTo(positionMs)
    fun toggleShuffle() = Graph.playback.toggleShuffle()

    fun cycleRepeat() {
        // The player picks the next repeat mode and that value is stored in settings, keeping the
        // two in step.
        val next = Graph.playback.cycleRepeat()
        updateSettings { copy(repeatMode = next) }
    }

    // endregion

    // region Queue

    fun addToQueue(songs: List<Song>, playNext: Boolean) {
        Graph.playback.addToQueue(songs, playNext)
        _messages.tryEmit(if (playNext) "Playing next" else "Added to queue")
        syncQueue()
    }

    /**
     * index counts the player's queue entries; since the visible queue drops ids missing from the
     * library, it can differ from the position in queue.value.
     */
    fun removeFromQueue(index: Int) {
        Graph.playback.removeAt(index)
        syncQueue()
    }

    /**
     * Neither call refreshes _queue here; the queue list follows the queue revisions that playback
     * publishes.
     */
    fun moveQueue(from: Int, to: Int) = Graph.playback.move(from, to)

    /**
     * Like removeFromQueue, index counts the player's queue entries.
     */
    fun skipToQueueItem(index: Int) = Graph.playback.skipToItem(index)

    // endregion

    // region Smart lists

    fun refreshSmartLists() = viewModelScope.launch {
        withContext(Dispatchers.IO) {
            refreshSmartListsBlocking()
        }
    }

    /**
     * Makes its queries on the calling thread, so callers must already be off the main thread, as
     * refreshSmartLists is; it asks for 20 songs per list and one count per SmartPlaylist entry.
     */
    internal fun refreshSmartListsBlocking() {
        _recentlyPlayed.value = Graph.playlists.recentlyPlayed(20)
        _recentlyAdded.value = Graph.playlists.recentlyAdded(20)
        _mostPlayed.value = Graph.playlists.mostPlayed(20)
        // One smartCount query per enum entry, so a new entry adds a query.
        _smartCounts.value = SmartPlaylist.entries.associateWith { Graph.playlists.smartCount(it) }
    }

    // endregion

    // region Settings

    private fun updateSettings(transform: AppSettings.() -> AppSettings) {
        // The in-memory value changes synchronously; persistence runs later in its own coroutine.
        val next = _settings.value.transform()
        _settings.value = next
        viewModelScope.launch {
            // Passing a finished AppSettings resolves to another updateSettings overload, since
            // this lambda form cannot accept it, so this is not a recursive call.
            updateSettings(next)
        }
    }

    fun setTheme(value: ThemeSetting) = updateSettings { copy(theme = value) }
    fun setAmoled(value: Boolean) = updateSettings { copy(amoled = value) }
    fun setScanOnLaunch(value: Boolean) = updateSettings { copy(scanOnLaunch = value) }
    fun setResumeLastSession(value: Boolean) = updateSettings { copy(resumeLastSession = value) }

    // endregion

    // region Equalizer

    fun setEqualizerEnabled(value: Boolean) = updateSettings { copy(equalizerEnabled = value) }

    fun setEqualizerPreset(preset: String) = updateSettings { copy(equalizerPreset = preset) }

    fun setBass(value: Float) = updateSettings { copy(bassBoost = value) }
    fun setTreble(value: Float) = updateSettings { copy(trebleBoost = value) }
    fun setLoudness(value: Float) = updateSettings { copy(loudnessGain = value) }

    /**
     * Puts back preset "Normal" with no custom gains and zeroes bass, treble and loudness.
     */
    fun resetEqualizer() = updateSettings {
        copy(
            equalizerPreset = "Normal",
            equalizerGains = emptyList(),
            bassBoost = 0f,
            trebleBoost = 0f,
            loudnessGain = 0f,
        )
    }

    /**
     * Edits one band starting from the gains of the current preset and custom list, computed with
     * zero bass and treble so those boosts stay separate settings; it returns without change when
     * the equalizer is unavailable or has no bands.
     */
    fun setBandGain(index: Int, gainDb: Float) {
        val settings = _settings.value
        val info = Graph.equalizer.info(settings)
        if (!info.available || info.bands.isEmpty()) return
        // Band center frequencies in the device's band order, which index refers to.
        val frequencies = info.bands.map { it.centerFrequencyHz }.toFloatArray()
        val gains = EqualizerPresets.effectiveGains(
            frequencies = frequencies,
            preset = settings.equalizerPreset,
            custom = settings.equalizerGains,
            bassBoost = 0f,
            trebleBoost = 0f,
            minDb = info.minDb,
            maxDb = info.maxDb,
        )
        // An index outside the band list is ignored.
        if (index !in gains.indices) return
        // Example: with a range of -15 to 15 dB, a request of 20 is stored as 15.
        gains[index] = gainDb.coerceIn(info.minDb, info.maxDb)
        // Any band edit switches to Custom and stores all band gains, not just the changed one.
        updateSettings {
            copy(
                equalizerPreset = "Custom",
                equalizerGains = gains.toList(),
            )
        }
    }

    /**
     * Saves the current equalizerGains under name, then re-reads every preset so the list matches
     * storage; after resetEqualizer that gains list is empty and is saved as such.
     */
    fun saveEqualizerPreset(name: String) = viewModelScope.launch {
        val gains = _settings.value.equalizerGains
        _eqPresets.value = withContext(Dispatchers.IO) {
            Graph.settings.saveEqualizerPreset(name, gains)
            Graph.settings.equalizerPresets()
        }
    }

    /** A built-in name selects that preset; a saved preset's name applies its gains as Custom. */
    fun applyEqualizerPreset(name: String) {
        // builtIn[name] is an exact lookup, while saved presets are matched ignoring case; a name
        // found in neither does nothing.
        val builtIn = EqualizerPresets.builtIn[name]
        if (builtIn != null) {
            updateSettings { copy(equalizerPreset = name, equalizerGains = builtIn) }
        } else {
            _eqPresets.value.firstOrNull { it.name.equals(name, ignoreCase = true) }?.let(::applyCustomPreset)
        }
    }

    /**
     * A saved preset is always applied as Custom with the record's gains list.
     */
    fun applyCustomPreset(preset: EqualizerPresetRecord) = updateSettings {
        copy(
            equalizerPreset = "Custom",
            equalizerGains = preset.gains,
        )
    }

    /**
     * Deletes on IO, then re-reads the whole preset list in a second IO hop.
     */
    fun deleteEqualizerPreset(name: String) = viewModelScope.launch {
        withContext(Dispatchers.IO) {
            Graph.settings.deleteEqualizerPreset(name)
        }
        _eqPresets.value = withContext(Dispatchers.IO) {
            Graph.settings.equalizerPresets()
        }
    }

    // endregion

    // region Favorites

    fun toggleFavorite(songId: Long) {
        viewModelScope.launch {
            // The repository returns the new state, and the local set follows that answer rather
            // than flipping on its own. Example: true for id 7 adds 7, false removes it.
            val nowFavorite = withContext(Dispatchers.IO) { Graph.playlists.toggleFavorite(songId) }
            _favorites.value = if (nowFavorite) _favorites.value + songId else _favorites.value - songId
            refreshSmartLists()
        }
    }

    // endregion

    // region Playlists

    fun reloadPlaylists() = viewModelScope.launch {
        _playlists.value = withContext(Dispatchers.IO) { Graph.playlists.playlists() }
        refreshSmartLists()
    }

    /**
     * Creation and adding songs share one IO block; a PlaylistNameConflict from it skips the
     * reload and the success message, and an empty songIds list is still passed along.
     */
    fun createPlaylist(name: String, songIds: List<Long> = emptyList()) = viewModelScope.launch {
        try {
            val playlist = withContext(Dispatchers.IO) {
                Graph.playlists.createPlaylist(name).also { Graph.playlists.addSongsToPlaylist(it.id, songIds) }
            }
            reloadPlaylists()
            _messages.tryEmit("Playlist \"${playlist.name}\" created")
        } catch (e: PlaylistNameConflict) {
            // Uses the exception text when present, else a fixed fallback.
            _messages.tryEmit(e.message ?: "That playlist already exists.")
        }
    }

    fun renamePlaylist(id: Long, name: String) = viewModelScope.launch {
        try {
            withContext(Dispatchers.IO) { Graph.playlists.renamePlaylist(id, name) }
            reloadPlaylists()
        } catch (e: PlaylistNameConflict) {
            _messages.tryEmit(e.message ?: "That playlist already exists.")
        }
    }

    fun deletePlaylist(id: Long) = viewModelScope.launch {
        withContext(Dispatchers.IO) {
            Graph.playlists.deletePlaylist(id)
        }
        reloadPlaylists()
        _messages.tryEmit("Playlist deleted")
    }

    /**
     * onChanged runs after the playlists and smart lists are re-read. Example: a count of 0 shows
     * "Already in that playlist", a count of 2 shows "Added 2 songs".
     */
    fun addSongsToPlaylist(playlistId: Long, songIds: List<Long>, onChanged: () -> Unit = {}) =
        viewModelScope.launch {
            val added = withContext(Dispatchers.IO) {
                Graph.playlists.addSongsToPlaylist(playlistId, songIds)
            }
            _playlists.value = withContext(Dispatchers.IO) { Graph.playlists.playlists() }
            refreshSmartLists()
            onChanged()
            _messages.tryEmit(if (added == 0) "Already in that playlist" else "Added $added songs")
        }

    fun removeSongFromPlaylist(playlistId: Long, songId: Long, onChanged: () -> Unit = {}) =
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                Graph.playlists.removeSongFromPlaylist(playlistId, songId)
            }
            _playlists.value = withContext(Dispatchers.IO) { Graph.playlists.playlists() }
            refreshSmartLists()
            onChanged()
        }

    /**
     * Writes the new order only; unlike add and remove, it neither re-reads playlists nor
     * refreshes smart lists.
     */
    fun reorderPlaylist(playlistId: Long, orderedSongIds: List<Long>) = viewModelScope.launch {
        withContext(Dispatchers.IO) {
            Graph.playlists.reorderPlaylistSongs(playlistId, orderedSongIds)
        }
    }

    /**
     * Runs on the caller's thread with no dispatcher switch.
     */
    fun playlistSongs(playlistId: Long): List<Song> = Graph.playlists.playlistSongs(playlistId)

    // endregion

    // region Search

    fun onSearchQueryChanged(query: String) {
        // Cancelling first makes each keystroke restart the 250 ms wait. Example: three letters
        // typed 100 ms apart start one search, 250 ms after the last.
        searchJob?.cancel()
        // A blank query clears results at once, with no wait.
        if (query.isBlank()) {
            _searchResults.value = emptyList()
            _searching.value = false
            return
        }
        searchJob = viewModelScope.launch {
            delay(250) // debounce keystrokes
            // searching turns true only after the wait, so fast typing does not toggle it.
            _searching.value = true
            val results = withContext(Dispatchers.IO) {
                SearchSongsTask(query)(this)
            }
            _searchResults.value = results
            _searching.value = false
        }
    }

    fun rememberSearch(query: String) = viewModelScope.launch {
        rememberSearchWork(query)
    }

    /**
     * History is cleared in memory only after the stored copy has been cleared.
     */
    fun clearSearchHistory() = viewModelScope.launch {
        withContext(Dispatchers.IO) {
            clearSearchHistoryTask()
        }
        _searchHistory.value = emptyList()
    }

    // endregion

    // region Sleep timer

    fun startSleep(minutes: Int) {
        sleepTicker?.cancel()
        // The Long literal keeps the product in Long. Example: 15 minutes gives 900000 ms, and
        // endsAt is now plus that.
        val durationMs = minutes * 60_000L
        val endAt = System.currentTimeMillis() + durationMs
        _sleep.value = SleepTimerState(endsAt = endAt, remainingMs = durationMs)
        sleepTicker = viewModelScope.launch {
            // Counts remainingMs down once a second and pauses when it runs out.
            runSleepTimer(this@JPlayerViewModel, endAt)
        }
        _messages.tryEmit("Sleep timer set for $minutes minutes")
    }

    /**
     * End-of-track mode starts no ticker here; this method only sets the endOfTrack flag.
     */
    fun sleepAtEndOfTrack() {
        sleepTicker?.cancel()
        _sleep.value = SleepTimerState(endOfTrack = true)
        _messages.tryEmit("JPlayer will pause after this track")
    }

    fun cancelSleep() {
        sleepTicker?.cancel()
        _sleep.value = SleepTimerState()
    }

    /** Clears the "finished" state once the UI has shown it. */
    fun acknowledgeSleepFinished() {
        if (_sleep.value.justFinished) _sleep.value = SleepTimerState()
    }

    /**
     * Pauses playback and shows justFinished; a delayed coroutine clears it after 5 seconds unless
     * acknowledgeSleepFinished or a new timer already replaced that state.
     */
    internal fun finishSleep() {
        sleepTicker?.cancel()
        Graph.playback.pause()
        _sleep.value = SleepTimerState(justFinished = true)
        viewModelScope.launch {
            delay(5_000)
            if (_sleep.value.justFinished) _sleep.value = SleepTimerState()
        }
    }

    // endregion

    // region Backup

    fun exportBackup(onReady: (String) -> Unit) = viewModelScope.launch {
        exportBackupTask(this@JPlayerViewModel, onReady)
    }

    fun restoreBackup(json: String, onResult: (BackupRestoreResult) -> Unit) =
        viewModelScope.launch {
            // A restore rewrites the stored settings; refreshAll reads them again with the other
            // lists.
            restoreBackupWork(json, onResult)
        }

    // endregion

    // region Folders

    fun excludeFolder(path: String) = viewModelScope.launch {
        withContext(Dispatchers.IO) {
            excludeFolderTask(path)
        }
        _excludedFolders.value = withContext(Dispatchers.IO) { loadExcludedFolders() }
        loadLibrary()
        _messages.tryEmit("Folder excluded from JPlayer")
    }

    /**
     * Only the snapshot reloads here; as the message says, the folder's songs return with a
     * rescan.
     */
    fun includeFolder(path: String) = viewModelScope.launch {
        withContext(Dispatchers.IO) {
            IncludeFolderTask(path)(this)
        }
        _excludedFolders.value = withContext(Dispatchers.IO) { loadExcludedFolders() }
        loadLibrary()
        _messages.tryEmit("Folder included. Rescan to bring its songs back.")
    }

    // endregion

    // region Videos

    fun refreshVideos() = viewModelScope.launch {
        val context = getApplication<Application>()
        // Without video permission the list is emptied instead of left stale.
        if (!Permissions.hasVideo(context)) {
            _videos.value = emptyList()
            return@launch
        }
        withContext(Dispatchers.IO) {
            syncVideosWork(context)
        }
            .onSuccess {
                _videos.value = it
                Log.d(TAG, "Video cache refreshed: ${it.size} videos")
            }
            .onFailure { error ->
                _videos.value = withContext(Dispatchers.IO) { Graph.videos.videos }

                if (error is SecurityException) {
                    _messages.tryEmit("Video access is required to list videos.")
                }
            }
    }

    /**
     * On Android 10 (Q) and later the URI for the external volume is requested by name; earlier
     * versions use the older constant.
     */
    internal fun videoCollection(): Uri =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        } else {
            @Suppress("DEPRECATION")
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        }

    /**
     * The save finishes before the in-memory list is patched with the new position.
     */
    fun videoPosition(videoId: Long, positionMs: Long) = viewModelScope.launch {
        saveVideoPosition(videoId, positionMs)
        // A list refresh that read the table before this save would still hold the old point.
        _videos.value = _videos.value.map { if (it.id == videoId) it.copy(lastPositionMs = positionMs) else it }
    }

    // endregion

    // region Misc

    fun sortSongs(sort: SongSort): List<Song> = Graph.music.getSongs(sort)

    /**
     * Returns null when nothing is playing or the id has no song in the library; runs on the
     * caller's thread.
     */
    fun lyricsForCurrentSong(): LyricsDocument? = playback.value.currentSongId?.let { id ->
        val song = Graph.music.getSong(id) ?: return@let null
        // Passes the song's path and title together with any stored lyrics path for that id.
        LyricsParser.loadForSong(song.path, song.title, Graph.settings.lyricsPath(id))
    }

    fun onAppBackgrounded() = Graph.playback.onAppBackgrounded()

    fun onAppForegrounded(backgroundedAt: Long?) = Graph.playback.onAppForegrounded(backgroundedAt)

    /**
     * Cancels the two tracked jobs; all other launched work ends with viewModelScope when the
     * ViewModel is cleared.
     */
    override fun onCleared() {
        sleepTicker?.cancel()
        searchJob?.cancel()
        super.onCleared()
    }

    // endregion

    private companion object {
        /**
         * Log tag for the video cache message.
         */
        const val TAG = "JPlayer"
    }
}
