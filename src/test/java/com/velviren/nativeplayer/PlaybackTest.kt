/*
 * Drives the whole app through its Compose UI in a 420×900 desktop test window, with Robolectric
 * supplying Android, to check playback end to end. It covers the mini player and Now Playing, play
 * counts, the queue sheet, restoring the last session, releasing an idle player in the background,
 * the sleep timer, shuffle, unreadable tracks and the lyrics screen. Each test seeds the library
 * and grants access through AppHost, launches and shows the main activity, then taps nodes found
 * by text or content description. Results are awaited on screen or read from the activity's model
 * and from Graph.settings and Graph.playlists, with advance moving playback time forward.
 */
package com.velviren.nativeplayer

import android.content.ComponentName
import android.content.ContentUris
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.v2.runDesktopComposeUiTest
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.velviren.nativeplayer.AppHost.model
import com.velviren.nativeplayer.data.model.RepeatSetting
import com.velviren.nativeplayer.playback.PlaybackService
import com.velviren.nativeplayer.ui.MainActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** A phone-shaped window: Now Playing's square artwork needs a portrait screen. */
@OptIn(ExperimentalTestApi::class)
private fun phone(block: suspend ComposeUiTest.() -> Unit) = runDesktopComposeUiTest(420, 900) { block() }

/** Lets the snackbar messages time out (they cover the bottom of the screen meanwhile). */
@OptIn(ExperimentalTestApi::class)
private fun ComposeUiTest.waitOutMessages() = mainClock.advanceTimeBy(30_000)

/** The "More actions" button in the first row showing [title]. */
@OptIn(ExperimentalTestApi::class)
private fun ComposeUiTest.actionsOf(title: String) =
    onAllNodes(hasContentDescription("More actions") and hasParent(hasText(title)))[0]

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    /**
     * Trace: Night Drive starts, Next loads Morning Light, and tapping its artist line opens Now
     * Playing. The later Previous taps walk back to Night Drive before the test seeks, shuffles
     * and steps through repeat.
     */
    @Test
    fun playsSongThroughMiniPlayerAndNowPlaying() = phone {
        AppHost.seed(); AppHost.grant()
        val activity = AppHost.launch()
        show(activity)
        val model = activity.model
        awaitText("Night Drive").performClick()
        // The mini player shows the song with pause and next.
        awaitText("Neon Rows")
        onNodeWithContentDescription("Pause").performClick()
        // settle waits until the model reports the pause, so the Play tap below acts on a paused
        // player.
        settle { !model.playback.value.isPlaying }
        onNodeWithContentDescription("Play").performClick()
        onNodeWithContentDescription("Next").performClick()
        awaitText("Aurora Lane")
        onNodeWithText("Aurora Lane").performClick()
        // Now Playing: title, artist · album, position and duration.
        awaitText("NOW PLAYING")
        awaitText("Morning Light"); awaitText("Aurora Lane · Daybreak"); awaitText("3:00")
        // Five seconds of playback show as 0:05.
        advance(5_000)
        awaitText("0:05")
        // At 0:05 Previous restarts the current song: the position returns to 0:00 and the title
        // stays Morning Light.
        onNodeWithContentDescription("Previous").performClick()
        awaitText("0:00"); awaitText("Morning Light")
        // At the start of the song, Previous instead goes back to the earlier track.
        onNodeWithContentDescription("Previous").performClick()
        awaitText("Night Drive"); awaitText("Neon Rows · City")
        // The slider's SetProgress action is given 90 000, which shows as 1:30, so its value is in
        // milliseconds.
        onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(90_000f) }
        awaitText("1:30")
        onNodeWithContentDescription("Shuffle").performClick()
        settle { model.playback.value.shuffleEnabled }
        // Off → All → One → Off, each one stored.
        listOf(RepeatSetting.All, RepeatSetting.One, RepeatSetting.Off).forEach { next ->
            onNodeWithContentDescription("Repeat").performClick()
            // Each step is checked in the stored settings, not only on screen.
            settle { Graph.settings.settings().repeatMode == next }
        }
    }

    /**
     * Night Drive (2) plays, Next plays Morning Light (1), then Night Drive is played again,
     * giving counts of 2 and 1.
     */
    @Test
    fun eachNewTrackRecordsAPlay() = phone {
        AppHost.seed(); AppHost.grant()
        val activity = AppHost.launch()
        show(activity)
        awaitText("Night Drive").performClick()
        awaitText("Neon Rows")
        onNodeWithContentDescription("Next").performClick()
        awaitText("Aurora Lane")
        // Index 0 takes the first of several nodes carrying that title.
        onAllNodesWithText("Night Drive")[0].performClick()
        settle { Graph.playlists.playCount(2) == 2 }
        assertEquals(1, Graph.playlists.playCount(1))
        // Lists counts both songs; Most played lists Night Drive (2 plays) before Morning Light.
        onNodeWithText("Lists").performClick()
        awaitText("Recently played")
        onNode(hasText("Recently played") and hasText("2 songs")).assertExists()
        onNode(hasText("Most played") and hasText("2 songs")).assertExists()
        onNodeWithText("Most played").performClick()
        // The two songs together last 6:00.
        awaitText("2 songs · 6:00")
        // Compares the top edge of each title's first node in the root to check the list order.
        val top = { title: String -> onAllNodesWithText(title)[0].fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("Night Drive") < top("Morning Light"))
    }

    @Test
    fun queueFromSongActionsAndQueueSheet() = phone {
        AppHost.seed(); AppHost.grant()
        val activity = AppHost.launch()
        show(activity)
        val playback = { activity.model.playback.value }
        // With nothing playing, Add to queue puts the song in the mini player and Play starts it.
        awaitText("Quiet Harbor")
        waitOutMessages()
        actionsOf("Quiet Harbor").performClick()
        awaitText("Add to queue").performClick()
        awaitText("Added to queue")
        // Aurora Lane appearing shows that the mini player now holds the queued song.
        awaitText("Aurora Lane")
        onNodeWithContentDescription("Play").performClick()
        advance(3_000)
        // Playback is confirmed both running and at least 3 000 ms in before more songs are
        // queued.
        settle { playback().isPlaying && playback().positionMs >= 3_000 }
        // Play next and Add to queue from a song's actions (Recently added: QH, ND, ML).
        actionsOf("Morning Light").performClick()
        awaitText("Play next").performClick()
        actionsOf("Night Drive").performClick()
        awaitText("Add to queue").performClick()
        // Play next puts Morning Light (1) right after the playing Quiet Harbor (3), and Add to
        // queue appends Night Drive (2), so the saved ids read 3, 1, 2. loadQueue pairs the ids
        // with an index.
        settle { Graph.settings.loadQueue().first.size == 3 }
        assertEquals(listOf(3L, 1L, 2L), Graph.settings.loadQueue().first)
        onNodeWithText("Aurora Lane").performClick()
        awaitText("NOW PLAYING")
        waitOutMessages()
        onNodeWithText("Queue").performClick()
        awaitText("3 songs")
        // Play an entry: it becomes the marked one.
        onAllNodes(hasText("Night Drive") and hasClickAction())[0].performClick()
        settle { playback().currentSongId == 2L }
        onNode(hasContentDescription("Now playing") and hasText("Night Drive")).assertExists()
        // Worked: the queue is 3, 1, 2 with Night Drive current. Removing the first entry leaves
        // 1, 2 with the current song at index 1. Moving Morning Light down gives 2, 1 with the
        // current song at index 0, the pair checked below.
        onAllNodesWithContentDescription("Remove from queue")[0].performClick()
        awaitText("2 songs")
        onAllNodesWithContentDescription("Move down")[0].performClick()
        settle { Graph.settings.loadQueue() == (listOf(2L, 1L) to 0) }
        onNode(hasContentDescription("Now playing") and hasText("Night Drive")).assertExists()
        // Morning Light is now shown numbered 2.
        onNode(hasText("2") and hasText("Morning Light")).assertExists()
    }

    /**
     * Simulates two process restarts. The first must bring back song 2 paused at 42 s with repeat
     * All. After Resume last session is switched off, the second must start with an empty queue.
     */
    @Test
    fun resumesLastSessionAfterRestart() {
        AppHost.seed(); AppHost.grant()
        var service = Robolectric.buildService(PlaybackService::class.java)
        var launched = Robolectric.buildActivity(MainActivity::class.java)
        // The process ends and starts again: new app parts and activity; the service comes up
        // after the library is read, so the restore has to wait for it.
        fun restart(block: suspend ComposeUiTest.() -> Unit) = phone {
            // Teardown runs the activity, then Graph.playback, then the service, and Graph.init
            // rebuilds the app's objects before the new activity is set up. launched and service
            // are reassigned, so the next restart tears down these new instances.
            launched.pause().stop().destroy(); Graph.playback.release(); service.destroy()
            Graph.init(AppHost.app)
            launched = Robolectric.buildActivity(MainActivity::class.java).setup()
            show(launched.get())
            awaitText("Night Drive"); settle()
            service = Robolectric.buildService(PlaybackService::class.java).create()
            block()
        }
        // The first session creates the service before setting up the activity.
        service.create(); launched.setup()
        phone {
            show(launched.get())
            awaitText("Night Drive").performClick()
            awaitText("Neon Rows").performClick()
            // One Repeat tap from Off gives All, the mode checked after the restart.
            onNodeWithContentDescription("Repeat").performClick()
            advance(42_000)
            onNodeWithContentDescription("Pause").performClick()
            // The saved position must reach song 2 at 42 000 ms before the simulated process ends.
            settle { Graph.settings.lastPosition() == (2L to 42_000L) }
        }
        restart {
            // Back paused at the saved song and position, with the saved repeat mode.
            awaitText("Neon Rows").performClick()
            // Opening Now Playing shows the restored position.
            awaitText("0:42")
            assertEquals(Player.REPEAT_MODE_ALL, launched.get().model.playback.value.repeatMode)
            onNodeWithContentDescription("Play").performClick()
            advance(2_000)
            // Two more seconds of play move 0:42 to 0:44, so playback continued from the restored
            // point.
            awaitText("0:44")
            onNodeWithContentDescription("Back").performClick()
            awaitText("Settings").performClick()
            awaitText("Resume last session").performClick()
            settle { !Graph.settings.settings().resumeLastSession }
        }
        restart {
            // After this restart the queue must stay empty.
            settle()
            assertEquals(0, launched.get().model.playback.value.queueSize)
            onNodeWithText("Neon Rows").assertDoesNotExist()
        }
    }

    /**
     * Pauses about 20 s in, moves the activity to the background and lets five minutes pass. A
     * separate MediaController on the service's session then sees STATE_IDLE, and Play after
     * returning carries on from the paused spot.
     */
    @Test
    fun idlePlayerIsReleasedInBackgroundAndResumes() {
        AppHost.seed(); AppHost.grant()
        Robolectric.buildService(PlaybackService::class.java).create()
        val launched = Robolectric.buildActivity(MainActivity::class.java).setup()
        phone {
            show(launched.get())
            awaitText("Night Drive").performClick()
            advance(20_000)
            awaitText("Neon Rows")
            onNodeWithContentDescription("Pause").performClick()
            settle()
            // pause().stop() puts the activity in the background before the idle period runs.
            launched.pause().stop()
            advance(5 * 60_000L)
            // Another controller of the session sees the player stopped (released).
            val token = SessionToken(AppHost.app, ComponentName(AppHost.app, PlaybackService::class.java))
            val probe = MediaController.Builder(AppHost.app, token).buildAsync()
            settle { probe.isDone }
            assertEquals(Player.STATE_IDLE, probe.get().playbackState)
            launched.restart().resume()
            onNodeWithContentDescription("Play").performClick()
            settle { probe.get().isPlaying }
            advance(1_000)
            onNodeWithText("Neon Rows").performClick()
            // 20 s before the pause plus 1 s after Play show as 0:21, so the position survived the
            // release.
            awaitText("0:21")
        }
    }

    /**
     * Sets a 30-minute timer from Now Playing and replaces it with pause at end of track. It then
     * sets and cancels a 60-minute timer from Settings.
     */
    @Test
    fun sleepTimerFromNowPlayingAndSettings() = phone {
        AppHost.seed(); AppHost.grant()
        val activity = AppHost.launch()
        show(activity)
        awaitText("Night Drive").performClick()
        awaitText("Neon Rows").performClick()
        awaitText("NOW PLAYING")
        waitOutMessages()
        onNodeWithText("Sleep").performClick()
        awaitText("30 min").performClick()
        awaitText("Sleep timer set for 30 minutes")
        waitOutMessages()
        // The menu's end-of-track choice replaces it; the track's end pauses the next one.
        onNodeWithContentDescription("More").performClick()
        awaitText("Sleep timer").performClick()
        awaitText("Pause at end of track").performClick()
        // 180 000 ms is three minutes, run forward so the playing track ends.
        advance(180_000)
        // Morning Light with Play offered means the next track is in place but paused.
        awaitText("Morning Light"); onNodeWithContentDescription("Play").assertExists()
        onNodeWithContentDescription("Back").performClick()
        awaitText("Settings").performClick()
        val sleepRow = hasText("Sleep timer") and hasClickAction()
        // After the end-of-track pause, the Settings row reads Off.
        onNode(sleepRow and hasText("Off")).assertExists()
        onNode(sleepRow).performClick()
        awaitText("60 min").performClick()
        // A 60-minute timer counts down from 1:00:00.
        awaitText("Pausing in 1:00:00")
        onNode(sleepRow).performClick()
        awaitText("Cancel timer").performClick()
        // Cancelling is confirmed on the model's timer, then on the row.
        settle { !activity.model.sleepTimer.value.active }
        onNode(sleepRow and hasText("Off")).assertExists()
    }

    /**
     * Shuffle all must leave the player playing with shuffle on. An artist's Play must then turn
     * shuffle off and start song 1.
     */
    @Test
    fun shuffleAllThenAnArtistsPlay() = phone {
        AppHost.seed(); AppHost.grant()
        val activity = AppHost.launch()
        show(activity)
        val playback = { activity.model.playback.value }
        awaitText("Shuffle all").performClick()
        settle { playback().isPlaying && playback().shuffleEnabled }
        // A collection's Play ends the shuffle and starts at its first song.
        onNodeWithText("Music").performClick()
        awaitText("Artists").performClick()
        awaitText("Aurora Lane").performClick()
        awaitText("Play").performClick()
        settle { playback().isPlaying && playback().currentSongId == 1L && !playback().shuffleEnabled }
    }

    @Test
    fun aTrackThatCannotBeOpenedShowsAMessage() = phone {
        AppHost.seed(); AppHost.grant()
        AppHost.addSong(4, "Broken")
        // Registers an IllegalArgumentException for song 4's content URI (the audio collection URI
        // with id 4 appended) in the metadata retriever shadow, so opening that track fails with
        // "bad file".
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(AppHost.app, ContentUris.withAppendedId(AppHost.audio, 4)), IllegalArgumentException("bad file"))
        val activity = AppHost.launch()
        show(activity)
        awaitText("Broken")
        waitOutMessages()
        onNodeWithText("Broken").performClick()
        // The message must carry the failure's own text in brackets, and substring matching allows
        // for the rest of the message.
        awaitText("could not be opened (bad file)", substring = true)
    }

    /**
     * This temporary folder is used only by the lyrics test below.
     */
    @get:Rule val dir = TemporaryFolder()

    /**
     * The .lrc shares the song's base name in the same folder. The .mp3 is never written; its path
     * only locates the lyrics.
     */
    @Test
    fun lyricsScreenShowsTheLrcBesideTheSong() = phone {
        AppHost.seed(); AppHost.grant()
        File(dir.root, "Rain Song.lrc").writeText("[ar:Someone]\n[00:01.5]Drops on the window\n[00:04.00]Under grey skies\n")
        AppHost.addSong(4, "Rain Song", path = File(dir.root, "Rain Song.mp3").path)
        val activity = AppHost.launch()
        show(activity)
        awaitText("Rain Song").performClick()
        // Tapping the "Artist" text opens Now Playing.
        onNodeWithText("Artist").performClick()
        awaitText("NOW PLAYING")
        waitOutMessages()
        onNodeWithText("Lyrics").performClick()
        awaitText("SYNCED LYRICS")
        // The [ar:] tag is not shown, and the two timed lines appear joined by a newline.
        awaitText("Drops on the window\nUnder grey skies")
    }
}
