/*
 * Drives the Videos tab from a launch. openVideos seeds, grants the given permissions (all media
 * by default), launches, waits for Home, answers permissions when video is not granted, and
 * switches to Videos. shown reads the given titles sorted by top edge, then left edge, so the list
 * follows the grid's row order. Tests check the access prompt, refresh and sort order, and resume
 * points in both Graph.videos and the model.
 */
package com.velviren.nativeplayer

import android.Manifest
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import com.velviren.nativeplayer.AppHost.model
import com.velviren.nativeplayer.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Videos jobs from the app's start: list, access prompt, sort, refresh, play and resume. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class VideosTest {
    private fun ComposeUiTest.openVideos(vararg granted: String = AppHost.media): MainActivity {
        AppHost.seed()
        AppHost.grant(*granted)
        val activity = AppHost.launch()
        show(activity)
        awaitText("Morning Light")
        // Without READ_MEDIA_VIDEO, answerPermissions is called before the tab is opened.
        if (Manifest.permission.READ_MEDIA_VIDEO !in granted) AppHost.answerPermissions(activity)
        onNodeWithText("Videos").performClick()
        return activity
    }

    /** The video titles as the grid shows them, row by row. */
    private fun ComposeUiTest.shown(vararg titles: String) = titles.flatMap { onAllNodes(hasText(it)).fetchSemanticsNodes() }
        .sortedWith(compareBy({ it.boundsInRoot.top }, { it.boundsInRoot.left })).map { it.config[SemanticsProperties.Text][0].text }

    @Test
    fun withoutVideoAccessThePromptAsksAndAGrantLoadsTheList() = runComposeUiTest {
        val activity = openVideos(Manifest.permission.READ_MEDIA_AUDIO)
        onNodeWithText("Open app settings").performClick()
        // Drains started activities until none remain; one of them must open the app's details in
        // system settings.
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }.any { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS })
        onNodeWithText("Allow video access").performClick()
        // Allow video access must ask for READ_MEDIA_VIDEO alone, and the grant then loads the
        // list.
        assertEquals(listOf(Manifest.permission.READ_MEDIA_VIDEO), AppHost.answerPermissions(activity, Manifest.permission.READ_MEDIA_VIDEO))
        awaitText("Concert")
    }

    @Test
    fun sortOrdersTheGridAndRefreshPicksUpNewVideos() = runComposeUiTest {
        openVideos()
        awaitText("Concert")
        // The new video appears only after Refresh is pressed.
        AppHost.addVideo(13, "Aurora", durationMs = 600_000L, dateAdded = 1)
        onNodeWithText("Refresh").performClick()
        awaitText("Aurora")
        val titles = arrayOf("Aurora", "Beach Trip", "Concert")
        // The default order puts Aurora last.
        assertEquals(listOf("Concert", "Beach Trip", "Aurora"), shown(*titles))
        // Longest first puts Aurora, at 600,000 ms, ahead of the others.
        mapOf("Name (A-Z)" to listOf("Aurora", "Beach Trip", "Concert"), "Longest first" to listOf("Aurora", "Concert", "Beach Trip"))
            .forEach { (sort, order) ->
                onNodeWithContentDescription("Sort videos").performClick()
                onNodeWithText(sort).performClick()
                settle()
                assertEquals(order, shown(*titles))
            }
    }

    @Test
    fun playingAVideoResumesWhereItWasLeft() = runComposeUiTest {
        val activity = openVideos()
        fun stored() = Graph.videos.videos.single { it.title == "Beach Trip" }.lastPositionMs
        awaitText("Beach Trip").performClick()
        settle()
        // Advances 20,000 ms of clock while the video plays; Back then stores that position in
        // Graph.videos and in the model.
        advance(20_000)
        onNodeWithContentDescription("Back").performClick()
        awaitText("Concert")
        settle { stored() == 20_000L && activity.model.videos.value.any { it.lastPositionMs == 20_000L } }
        onNodeWithText("Beach Trip").performClick()
        settle()
        // The second play resumes from 20,000 ms, so 5,000 ms more stores 25,000 rather than
        // 5,000.
        advance(5_000)
        onNodeWithContentDescription("Back").performClick()
        awaitText("Concert")
        settle { stored() == 25_000L }
    }
}
