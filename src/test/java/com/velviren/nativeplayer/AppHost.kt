package com.velviren.nativeplayer

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import com.velviren.nativeplayer.playback.PlaybackService
import com.velviren.nativeplayer.ui.JPlayerViewModel
import com.velviren.nativeplayer.ui.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import stubs.mediastore.MediaStoreProvider

/**
 * Test host: the device's media index stand-in with seeded songs and videos, granted permissions,
 * the running PlaybackService and MainActivity, whose content a Compose desktop test shows.
 */
object AppHost {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val audio: Uri get() = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
    val video: Uri get() = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
    val media = arrayOf(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.POST_NOTIFICATIONS)

    fun registerMedia() {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
    }

    fun addSong(
        id: Long,
        title: String,
        artist: String = "Artist",
        album: String = "Album",
        folder: String = "Music",
        genre: String = "Rock",
        durationMs: Long = 180_000L,
        path: String = "/storage/emulated/0/$folder/$title.mp3",
    ) {
        app.contentResolver.insert(audio, ContentValues().apply {
            put("_id", id); put("title", title); put("artist", artist); put("album", album); put("album_id", id)
            put("genre", genre); put("duration", durationMs); put("_size", 1000L); put("date_added", id)
            put("date_modified", id); put("_data", path); put("relative_path", "$folder/")
            put("_display_name", path.substringAfterLast('/')); put("track", 1); put("year", 2020)
        })
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource(app, ContentUris.withAppendedId(audio, id)),
            MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs.toString(),
        )
    }

    fun addVideo(id: Long, title: String, durationMs: Long = 60_000L, dateAdded: Long = id) {
        app.contentResolver.insert(video, ContentValues().apply {
            put("_id", id); put("title", title); put("duration", durationMs); put("_size", 5000L)
            put("date_added", dateAdded); put("_display_name", "$title.mp4"); put("_data", "/storage/emulated/0/Movies/$title.mp4")
            put("bucket_display_name", "Movies"); put("width", 1920); put("height", 1080)
        })
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource(app, ContentUris.withAppendedId(video, id)),
            MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs.toString(),
        )
    }

    /** Seeds three songs in two folders and two videos. */
    fun seed() {
        registerMedia()
        addSong(1, "Morning Light", artist = "Aurora Lane", album = "Daybreak", folder = "Music/Pop", genre = "Pop")
        addSong(2, "Night Drive", artist = "Neon Rows", album = "City", folder = "Music/Rock")
        addSong(3, "Quiet Harbor", artist = "Aurora Lane", album = "Daybreak", folder = "Music/Pop", genre = "Pop")
        addVideo(11, "Beach Trip", durationMs = 90_000L, dateAdded = 5)
        addVideo(12, "Concert", durationMs = 300_000L, dateAdded = 9)
    }

    fun grant(vararg permissions: String = media) = shadowOf(app).grantPermissions(*permissions)

    /**
     * Answers the activity's last permission request on the system's screen, granting [granted]
     * and denying the rest; returns what was asked. (A direct onRequestPermissionsResult call
     * leaves the Activity's request open, so it cancels every later request at once.)
     */
    fun answerPermissions(activity: Activity, vararg granted: String): List<String> {
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        shadowOf(activity).grantPermissions(*granted)
        shadowOf(activity).receiveResult(
            shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(asked.size) { if (asked[it] in granted) 0 else -1 }),
        )
        return asked.toList()
    }

    /** Starts the playback service and launches the app as the launcher does. */
    fun launch(): MainActivity {
        Robolectric.buildService(PlaybackService::class.java).create()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** The activity's view model, as the activity holds it. */
    val MainActivity.model: JPlayerViewModel
        get() = viewModelStore.keys().map { viewModelStore[it] }.filterIsInstance<JPlayerViewModel>().single()
}

/** Shows the launched activity's content in the Compose test host. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.show(activity: MainActivity) = setContent { activity.content!!() }

/**
 * Runs the main looper (view model work) and the composition until [done] holds; IO work runs on
 * real threads, so this waits in short steps up to a deadline.
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.settle(timeoutMs: Long = 10_000, done: () -> Boolean = { true }) {
    val deadline = System.currentTimeMillis() + timeoutMs
    var passes = 0
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        waitForIdle()
        if (done() && ++passes >= 3) return
        check(System.currentTimeMillis() < deadline) { "Timed out waiting for the app to settle" }
        Thread.sleep(20)
    }
}

/** Waits until a node with [text] exists, and returns it. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.awaitText(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    settle { onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodes(hasText(text, substring = substring), useUnmergedTree = true)[0]
}

/** Advances the app's clock (player position, timers) by [ms] in steps. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.advance(ms: Long) {
    var left = ms
    while (left > 0) {
        val step = minOf(left, 500L)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(step))
        left -= step
    }
    settle()
}
