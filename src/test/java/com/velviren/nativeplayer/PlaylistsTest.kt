/*
 * Drives the app through its Compose UI from a launch and checks the result both on screen and in
 * storage. Each test calls start, then finds nodes by text or content description and clicks them
 * through the OnClick semantics action. After UI steps the tests check the activity's model flows
 * and the Graph.playlists or Graph.library stores. Snackbar waits move the main clock a second at
 * a time so earlier messages can leave. The id checks below show that the seeded songs behave as
 * Morning Light id 1, Night Drive id 2 and Quiet Harbor id 3.
 */
package com.velviren.nativeplayer

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import com.velviren.nativeplayer.AppHost.model
import com.velviren.nativeplayer.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Song actions, favorites, playlists and search, each run from the app's start. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PlaylistsTest {
    /**
     * Seeds and grants before launching, then returns only once the first seeded title is shown,
     * so each test starts on a loaded Home screen.
     */
    private fun ComposeUiTest.start(): MainActivity {
        AppHost.seed()
        AppHost.grant()
        val activity = AppHost.launch()
        show(activity)
        awaitText("Morning Light")
        return activity
    }

    /** Opens the actions of the first row showing [title]. */
    private fun ComposeUiTest.actionsOf(title: String) {
        // Only More actions buttons inside something that also shows title match. [0] takes the
        // first when the title appears in several sections, and the wait for Add to playlist
        // confirms the sheet opened.
        onAllNodes(hasContentDescription("More actions") and hasAnyAncestor(hasText(title)))[0].tap()
        awaitText("Add to playlist")
    }

    /** Clicks through the semantics action, so rows below the 768 px test window can be reached. */
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Waits until a clickable node with the text exists, taps the first one, then settles.
     * Requiring a click action skips plain labels that carry the same text.
     */
    private fun ComposeUiTest.click(text: String) =
        onAllNodes(hasText(text) and hasClickAction()).also { settle { it.fetchSemanticsNodes().isNotEmpty() } }[0].tap().also { settle() }

    /**
     * Matches nodes with a null or empty content description; the playlist detail test uses it to
     * pick out the unlabelled clickable in a row.
     */
    private val noDescription = SemanticsMatcher("no description") { it.config.getOrNull(SemanticsProperties.ContentDescription).isNullOrEmpty() }

    /** Types into the open text field. */
    private fun ComposeUiTest.type(text: String) {
        // Waits for any editable node first, since the field may sit in a dialog that is still
        // being composed.
        settle { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // With several editable nodes on screen, the last one found gets the text.
        onAllNodes(hasSetTextAction()).onLast().performTextInput(text)
        settle()
    }

    /** Waits for a snackbar message, letting the Compose clock run the ones queued before it. */
    private fun ComposeUiTest.awaitMessage(text: String) = settle {
        // The check yields whether the text was found; only a miss moves the clock, by 1,000 ms,
        // before the next check.
        onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty().also { if (!it) mainClock.advanceTimeBy(1_000) }
    }

    /**
     * Uses the unmerged tree so that text inside merged nodes still counts, and waits until no
     * node holds it.
     */
    private fun ComposeUiTest.gone(text: String) =
        settle { onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }

    @Test
    fun songActionsShareAndPlay() = runComposeUiTest {
        val activity = start()
        actionsOf("Morning Light")
        // The sheet must list all five actions before any of them is used.
        listOf("Play", "Play next", "Add to queue", "Favorite", "Share").forEach { awaitText(it) }
        click("Share")
        // The chooser is taken from the application's shadow, and its inner send intent must carry
        // song 1's media content URI as the stream.
        val chooser = shadowOf(AppHost.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        assertEquals(Uri.parse("content://media/external/audio/media/1"), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        // Sharing closes the sheet.
        gone("Add to playlist")

        actionsOf("Morning Light")
        click("Play")
        // Playing from the sheet makes song 1 current.
        settle { activity.model.playback.value.currentSongId == 1L }
    }

    @Test
    fun favoritesFollowSheetAndNowPlaying() = runComposeUiTest {
        val activity = start()
        actionsOf("Morning Light")
        // A favorite added from the sheet shows up as a count both on Home and on the Lists tab.
        click("Favorite")
        awaitText("1 song") // Home's Favorites tile
        click("Lists")
        // Both texts must sit on one node, so the count belongs to the Favorites row and not to
        // another list.
        onNode(hasText("Favorites") and hasText("1 song")).assertExists()
        click("Favorites")
        awaitText("The songs you loved")
        click("Morning Light")
        activity.onBackPressed()
        onNode(hasClickAction() and hasAnyDescendant(hasContentDescription("Next"))).tap() // the mini player
        awaitText("NOW PLAYING")
        onNode(hasContentDescription("Favorite") and hasClickAction()).tap()
        // Removing the favorite from Now Playing must empty the model's favorites; going back then
        // shows the tile at 0 songs, and the store agrees.
        settle { activity.model.favorites.value.isEmpty() }
        activity.onBackPressed()
        awaitText("0 songs")
        assertEquals(0, Graph.playlists.favoriteCount())
    }

    @Test
    fun createPlaylistsAndConflicts() = runComposeUiTest {
        val activity = start()
        click("Lists")
        awaitText("Create your first playlist")
        // Recently added already counts all three seeded songs before any playlist is created.
        onNode(hasText("Recently added") and hasText("3 songs")).assertExists()
        click("New playlist")
        type("Road")
        click("Create")
        awaitMessage("Playlist \"Road\" created")
        awaitText("0 songs")
        // Once a playlist exists, New playlist is reached by its content description instead of
        // its text.
        onNodeWithContentDescription("New playlist").tap()
        type("ROAD")
        click("Create")
        // ROAD clashes with Road, so the name check ignores case and no second playlist is made.
        awaitMessage("A playlist named \"ROAD\" already exists.")
        onNodeWithContentDescription("New playlist").tap()
        click("Cancel")
        // Cancel closes the dialog whose field is labelled Playlist name; the model still holds
        // Road alone.
        gone("Playlist name")
        assertEquals(listOf("Road"), activity.model.playlists.value.map { it.name })
    }

    @Test
    fun playlistDetailAddMoveRemoveRenameDelete() = runComposeUiTest {
        val activity = start()
        click("Lists")
        click("New playlist")
        type("Road")
        click("Create")
        click("Road")
        awaitText("This playlist is empty")
        click("Add songs")
        click("Morning Light")
        click("Night Drive")
        // The add button's label counts the selected songs.
        click("Add 2 songs")
        awaitMessage("Added 2 songs")
        // single() also asserts that exactly one playlist exists.
        val id = activity.model.playlists.value.single().id
        // Each seeded song lasts 3:00, so two songs give 6:00 here and one gives 3:00 below.
        awaitText("2 songs · 6:00")
        onAllNodes(hasContentDescription("Move down") and hasAnyAncestor(hasText("Morning Light")))[0].tap()
        // Moving Morning Light down changes the stored order from ids 1, 2 to 2, 1.
        settle { Graph.playlists.playlistSongs(id).map { it.id } == listOf(2L, 1L) }
        // The first unlabelled clickable in Night Drive's row removes that song, leaving only song
        // 1.
        onAllNodes(hasClickAction() and hasAnyAncestor(hasText("Night Drive")) and noDescription)[0].tap()
        awaitText("1 song · 3:00")
        assertEquals(listOf(1L), Graph.playlists.playlistSongs(id).map { it.id })
        // Play in the detail screen starts from the first remaining song, id 1.
        click("Play")
        settle { activity.model.playback.value.currentSongId == 1L }
        onNodeWithContentDescription("Rename").tap()
        awaitText("Rename playlist")
        // The rename field starts filled with the current name and is cleared before the new one
        // is typed.
        onNode(hasSetTextAction()).assert(hasText("Road")).performTextClearance()
        type("Trips")
        click("Rename")
        // The new name is checked in storage first, then the dialog must close and the screen must
        // show it.
        settle { Graph.playlists.playlist(id)?.name == "Trips" }
        gone("Rename playlist")
        awaitText("Trips")
        onNodeWithContentDescription("Delete").tap()
        awaitText("Delete playlist?")
        click("Delete")
        // Deleting the only playlist brings back the empty Lists prompt and leaves an empty store.
        awaitMessage("Playlist deleted")
        awaitText("Create your first playlist")
        assertTrue(Graph.playlists.playlists().isEmpty())
    }

    @Test
    fun addToPlaylistFromSongActions() = runComposeUiTest {
        val activity = start()
        actionsOf("Morning Light")
        click("Add to playlist")
        // With no playlists yet, the picker offers only its empty message.
        awaitText("No playlists yet. Create your first one.")
        // More playlists than the picker's height holds, shown from the next reload on.
        repeat(11) { Graph.playlists.createPlaylist("List $it") }
        click("New playlist")
        type("Mix")
        click("Create")
        awaitMessage("Playlist \"Mix\" created")
        // Creating a playlist from the picker also adds the song whose actions were open, so Mix
        // holds song 1.
        val id = activity.model.playlists.value.first { it.name == "Mix" }.id
        assertEquals(listOf(1L), Graph.playlists.playlistSongs(id).map { it.id })
        // The last row is reached by scrolling the picker.
        actionsOf("Night Drive")
        click("Add to playlist")
        // The model's last playlist is the one scrolled to in the picker and picked for Night
        // Drive.
        val last = activity.model.playlists.value.last()
        onNode(hasText(last.name) and hasClickAction()).performScrollTo().performClick()
        // The message keeps the plural form for a single song; the store then holds song 2 in that
        // list.
        awaitMessage("Added 1 songs")
        assertEquals(listOf(2L), Graph.playlists.playlistSongs(last.id).map { it.id })
        actionsOf("Morning Light")
        click("Add to playlist")
        // Adding song 1 to Mix a second time adds nothing and reports it.
        click("Mix")
        awaitMessage("Already in that playlist")
    }

    @Test
    fun searchFindsPlaysAndRemembers() = runComposeUiTest {
        val activity = start()
        onNodeWithContentDescription("Search").tap()
        awaitText("Search your library")
        type("aurora")
        // Results are checked only after 300 ms of clock have passed since typing.
        advance(300)
        awaitText("Quiet Harbor")
        // aurora matches Quiet Harbor and Morning Light, but not Night Drive.
        assertTrue(onAllNodes(hasText("Night Drive")).fetchSemanticsNodes().isEmpty())
        // The IME action stores the query as the only search history entry.
        onNode(hasSetTextAction()).performImeAction()
        settle { activity.model.searchHistory.value == listOf("aurora") }
        click("Morning Light")
        // Playing a result queues the shown results in order, ids 1 and 3.
        settle { activity.model.queue.value.map { it.id } == listOf(1L, 3L) }
        actionsOf("Quiet Harbor")
        click("Play next")
        awaitMessage("Playing next")
        onNodeWithContentDescription("Clear search").tap()
        // With the query cleared, the history entry aurora is clickable and runs the search again.
        click("aurora")
        advance(300)
        awaitText("Quiet Harbor")
        onNodeWithContentDescription("Clear search").tap()
        // Clear empties the stored history and returns to the empty search prompt.
        click("Clear")
        awaitText("Search your library")
        assertTrue(Graph.library.searchHistory().isEmpty())
    }
}
