/*
 * Compose UI tests that launch `MainActivity` through `AppHost` on the seeded songs and drive it
 * the way a user would: tapping tabs and buttons, waiting for texts and snackbars, then checking
 * `Graph` state and the model's queue. `start` expects the first launch to scan and report all
 * three songs, and `dismiss` clears each snackbar so the next one can appear. `GatedMedia`
 * replaces the provider registered under `MediaStore.AUTHORITY` with a wrapper around it. The
 * wrapper can hold or fail audio queries, and it records every thumbnail request and fails it.
 */
package com.velviren.nativeplayer

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.v2.runComposeUiTest
import com.velviren.nativeplayer.AppHost.model
import com.velviren.nativeplayer.data.MediaStoreScanner.Phase
import com.velviren.nativeplayer.ui.MainActivity
import java.io.FileNotFoundException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The jobs of the library as a user runs them, from the app's start on the seeded songs. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * Grants the permissions before launching, then waits for the report of the first launch's
     * scan. That report expects a library with none of the three seeded songs stored yet.
     */
    private fun ComposeUiTest.start(): MainActivity {
        AppHost.grant()
        val activity = AppHost.launch()
        show(activity)
        awaitText("Library updated - 3 songs, 3 new, 0 removed")
        dismiss()
        return activity
    }

    /** Lets the shown snackbar time out, so the next message can show. */
    private fun ComposeUiTest.dismiss() {
        // Advances the test clock by 5 seconds, taken here to be past the snackbar's timeout.
        mainClock.advanceTimeBy(5_000)
        settle()
    }

    /**
     * The node's top edge, used to compare the order of rows on screen.
     */
    private fun ComposeUiTest.top(text: String) = onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    private fun ComposeUiTest.queueIds(activity: MainActivity) = activity.model.queue.value.map { it.id }

    @Test
    fun scanButtonsReadTheDeviceAndReportChanges() = runComposeUiTest {
        AppHost.seed()
        start()
        awaitText("Updated just now")
        // A finished scan stores its time.
        assertNotNull(Graph.settings.lastScanAt())
        // This row is added after the launch scan, so only a rescan can find it.
        AppHost.addSong(4, "Sunrise", folder = "Music/Pop")
        onNodeWithText("Music").performClick()
        settle()
        // Music's refresh: the right-most button of the header row.
        val header = onAllNodes(hasClickAction()).fetchSemanticsNodes().filter { it.boundsInRoot.top < 30f }
        val refresh = header.maxBy { it.boundsInRoot.left }.id
        onNode(SemanticsMatcher("refresh") { it.id == refresh }).performClick()
        awaitText("Library updated - 4 songs, 1 new, 0 removed")
        awaitText("Sunrise")
        dismiss()
        // Deletes row 2 straight from the provider, so the Settings scan must count it as removed.
        AppHost.app.contentResolver.delete(ContentUris.withAppendedId(AppHost.audio, 2), null, null)
        onNodeWithText("Settings").performClick()
        onNodeWithText("Scan music").performClick()
        awaitText("Library updated - 3 songs, 0 new, 1 removed")
        awaitText("3 songs · just now")
        assertEquals(listOf("Morning Light", "Quiet Harbor", "Sunrise"), Graph.music.getSongs().map { it.title })
    }

    @Test
    fun launchScansOnlyAStaleLibrary() {
        AppHost.seed()
        // The first launch scans and records the scan time.
        runComposeUiTest { start() }
        runComposeUiTest {
            val activity = AppHost.launch()
            show(activity)
            awaitText("Morning Light")
            settle()
            // A second launch right away finds the recent scan time and leaves the scanner idle.
            assertEquals(Phase.Idle, activity.model.scan.value.phase)
        }
        // Back-dating the last scan by 25 hours makes the next launch scan again.
        Graph.settings.setLastScanAt(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25))
        runComposeUiTest {
            show(AppHost.launch())
            // The songs are already stored, so nothing is new or removed.
            awaitText("Library updated - 3 songs, 0 new, 0 removed")
        }
    }

    @Test
    fun scanShowsProgressAndFriendlyFailures() = runComposeUiTest {
        AppHost.seed()
        // Installed after seeding and before launch, so the launch scan's audio queries go through
        // the gate.
        GatedMedia.install()
        // A `SecurityException` is shown as the permission message, and the library stays empty.
        GatedMedia.failure = SecurityException("Permission Denial: reading media")
        AppHost.grant()
        val activity = AppHost.launch()
        show(activity)
        awaitText("Media permission is required to read your music.")
        awaitText("Your library is waiting")
        dismiss()
        // Any other failure is shown as the generic retry message.
        GatedMedia.failure = IllegalStateException("disk I/O error")
        onNodeWithText("Scan my music").performClick()
        awaitText("Scan failed. Please try again.")
        dismiss()
        GatedMedia.failure = null
        // The latch holds the next audio query, for up to 10 seconds, so the busy state can be
        // observed.
        val gate = CountDownLatch(1).also { GatedMedia.gate = it }
        onNodeWithText("Scan my music").performClick()
        try {
            awaitText("Reading device media...")
            assertTrue(activity.model.scan.value.isBusy)
        } finally {
            gate.countDown()
        }
        // The earlier scans failed, so the library is still empty and all three songs count as
        // new.
        awaitText("Library updated - 3 songs, 3 new, 0 removed")
        awaitText("Morning Light")
    }

    @Test
    fun browseTabsOpenCollections() = runComposeUiTest {
        AppHost.seed()
        // Songs of one album share its album id, as on a device.
        AppHost.app.contentResolver.update(ContentUris.withAppendedId(AppHost.audio, 3), ContentValues().apply { put("album_id", 1L) }, null, null)
        val activity = start()
        onNodeWithText("Music").performClick()
        settle()
        // The default order is by title.
        assertTrue(top("Morning Light") < top("Night Drive") && top("Night Drive") < top("Quiet Harbor"))
        onNodeWithContentDescription("Sort").performClick()
        onNodeWithText("Recently added").performClick()
        settle()
        // "Recently added" orders the rows Quiet Harbor, Night Drive, Morning Light.
        assertTrue(top("Quiet Harbor") < top("Night Drive") && top("Night Drive") < top("Morning Light"))

        onNodeWithText("Albums").performClick()
        onNodeWithText("Daybreak").performClick()
        awaitText("Aurora Lane")
        // Daybreak now holds songs 1 and 3 (after the `album_id` update above), each 3:00 long.
        awaitText("2 songs · 6:00")
        onNodeWithText("Play").performClick()
        // Play queues the album's songs in order.
        settle { queueIds(activity) == listOf(1L, 3L) }

        // Back leaves the detail screen.
        activity.onBackPressed()
        onNodeWithText("Music").performClick()
        onNodeWithText("Artists").performClick()
        onNodeWithText("Neon Rows").performClick()
        awaitText("1 song · 3:00")

        activity.onBackPressed()
        onNodeWithText("Music").performClick()
        onNodeWithText("Genres").performClick()
        onNodeWithText("Rock").performClick()
        awaitText("Night Drive")
        activity.onBackPressed()
        onNodeWithText("Music").performClick()
        onNodeWithText("Folders").performClick()
        onNodeWithText("Pop").performClick()
        awaitText("Music/Pop")
        onNodeWithText("Shuffle").performClick()
        // Shuffle queues the folder's songs in any order, so the ids are compared sorted.
        settle { queueIds(activity).sorted() == listOf(1L, 3L) }
    }

    @Test
    fun homeShowsTilesAndLists() = runComposeUiTest {
        AppHost.seed()
        val activity = start()
        awaitText("JPlayer")
        awaitText("Updated just now")
        awaitText("3 songs")
        // No album art on the device: the rows show the placeholder tile, not an image.
        assertTrue(onAllNodesWithContentDescription("Morning Light", useUnmergedTree = true).fetchSemanticsNodes().isEmpty())
        // Before anything is played, only one "See all" is shown.
        assertEquals(1, onAllNodesWithText("See all").fetchSemanticsNodes().size)

        onNodeWithText("Morning Light").performClick()
        // Playing a song adds two more "See all" sections.
        settle { onAllNodesWithText("See all").fetchSemanticsNodes().size == 3 }

        onAllNodesWithText("See all")[0].performClick()
        awaitText("Your latest listening")
        awaitText("Morning Light")
        activity.onBackPressed()
        onNodeWithText("Shuffle all").performClick()
        // "Shuffle all" queues every song.
        settle { queueIds(activity).size == 3 }
        onNodeWithText("Videos").performClick()
        awaitText("Beach Trip")
    }

    @Test
    fun excludedFolderLeavesTheLibraryUntilIncluded() = runComposeUiTest {
        AppHost.seed()
        val activity = start()
        onNodeWithText("Music").performClick()
        onNodeWithText("Folders").performClick()
        // The folder row's clickable child is the control that excludes the folder.
        onNodeWithText("Music/Pop").onChildren().filterToOne(hasClickAction()).performClick()
        awaitText("Folder excluded from JPlayer")
        awaitText("1 excluded")
        dismiss()
        onNodeWithText("Songs").performClick()
        awaitText("Night Drive")
        // Songs under Music/Pop leave the Songs list at once.
        assertTrue(onAllNodesWithText("Morning Light").fetchSemanticsNodes().isEmpty())
        onNodeWithText("Folders").performClick()
        onNodeWithText("Excluded folders").performClick()
        awaitText("Music/Pop")

        activity.onBackPressed()
        onNodeWithText("Settings").performClick()
        onNodeWithText("Scan music").performClick()
        // The rescan reports 0 removed, because the excluded songs had already left the library.
        awaitText("Library updated - 1 songs, 0 new, 0 removed")
        dismiss()
        onNodeWithText("Folder exclusions").performScrollTo().performClick()
        onNodeWithText("Include").performClick()
        awaitText("No excluded folders")
        assertTrue(Graph.library.excludedFolders().isEmpty())
    }
}

/**
 * The media stand-in behind a gate: audio queries can be held or made to fail, and thumbnail
 * requests are recorded (the device has no art, so each one fails).
 */
class GatedMedia : ContentProvider() {
    /**
     * State lives in the companion because the provider instance is created by Robolectric. Tests
     * reach it only through these static fields.
     */
    companion object {
        /**
         * The provider registered under `MediaStore.AUTHORITY` before `install`. Every call that
         * is not intercepted is delegated to it.
         */
        private lateinit var real: ContentProvider
        /**
         * Set by the test thread and read on the thread that runs the query. While it is set,
         * every audio query throws it.
         */
        @Volatile var failure: RuntimeException? = null
        @Volatile var gate: CountDownLatch? = null
        /**
         * Guarded by synchronizing on the list itself.
         */
        val thumbnails = mutableListOf<String>()

        fun install() {
            // Takes the existing local provider before the authority is re-registered, so it stays
            // reachable afterwards. This needs a media provider to be registered already.
            real = AppHost.app.contentResolver.acquireContentProviderClient(MediaStore.AUTHORITY)!!.use { it.localContentProvider!! }
            // Resets the failure, the gate and the recorded thumbnails left by an earlier test.
            failure = null
            gate = null
            synchronized(thumbnails) { thumbnails.clear() }
            // Registers this class under the same authority, so the app's resolver calls land
            // here.
            Robolectric.setupContentProvider(GatedMedia::class.java, MediaStore.AUTHORITY)
        }
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor? {
        // Only uris with an "audio" path segment are held or failed; video and other uris pass
        // straight through.
        if ("audio" in uri.pathSegments) {
            // If the gate is never released, `await` gives up after 10 seconds and the query goes
            // on.
            gate?.await(10, TimeUnit.SECONDS)
            failure?.let { throw it }
        }
        return real.query(uri, projection, selection, args, order)
    }

    override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?): AssetFileDescriptor? {
        // Every request is recorded and then fails, as on a device with no art.
        synchronized(thumbnails) { thumbnails += uri.toString() }
        throw FileNotFoundException("No thumbnail for $uri")
    }

    /**
     * The remaining calls go straight to the wrapped provider.
     */
    override fun getType(uri: Uri) = real.getType(uri)
    override fun insert(uri: Uri, values: ContentValues?) = real.insert(uri, values)
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = real.delete(uri, selection, args)
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) =
        real.update(uri, values, selection, args)
}
