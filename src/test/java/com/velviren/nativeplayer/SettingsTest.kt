/*
 * Drives the Settings screens from a launch and checks both what is shown and what is stored.
 * start seeds media, grants the given permissions unless none are given, and launches the
 * activity. openSettings then waits for Home and opens Settings. Theme checks read one pixel of
 * the root image, while switch, equalizer and backup checks read the Graph stores, the model and
 * the effects from deviceEffects. Permission and file steps go through Robolectric shadows:
 * started activities are drained and inspected, and a picker result is delivered by hand.
 */
package com.velviren.nativeplayer

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import com.velviren.nativeplayer.AppHost.model
import com.velviren.nativeplayer.data.model.ThemeSetting
import com.velviren.nativeplayer.playback.PlaybackService
import com.velviren.nativeplayer.ui.MainActivity
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Settings jobs from the app's start: theme, switches, permissions, equalizer, backup, About and Privacy. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Defaults to AppHost.media; an empty array skips the grant so that the welcome prompt shows.
     */
    private fun ComposeUiTest.start(vararg granted: String = AppHost.media): MainActivity {
        AppHost.seed()
        if (granted.isNotEmpty()) AppHost.grant(*granted)
        val activity = AppHost.launch()
        show(activity)
        return activity
    }

    private fun ComposeUiTest.openSettings() {
        // Home must have loaded before Settings is opened, and App permissions confirms that the
        // Settings screen is up.
        awaitText("Morning Light")
        onNodeWithText("Settings").performClick()
        awaitText("App permissions")
    }

    /** Taps by semantics, since a snackbar may cover the foot of the screen. */
    private fun SemanticsNodeInteraction.tap() = performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Scrolls to the row with that title and taps it by semantics.
     */
    private fun ComposeUiTest.row(title: String) = onNodeWithText(title).tap()

    /** Waits for a snackbar message, letting the ones before it time out. */
    private fun ComposeUiTest.awaitMessage(text: String) {
        // Runs at most 40 rounds, each moving the clock 1,000 ms and settling, so up to 40 s of
        // queued messages can expire. A final awaitText covers the case where the text never
        // appeared.
        repeat(40) {
            if (onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()) return
            mainClock.advanceTimeBy(1_000)
            settle()
        }
        awaitText(text)
    }

    private fun ComposeUiTest.pixel(): Int {
        settle()
        // Reads one ARGB pixel at a fixed point of the root image, which the assertions below
        // compare with the theme colours.
        return onAllNodes(isRoot())[0].captureToImage().toPixelMap()[1000, 40].toArgb()
    }

    @Test
    @Config(qualifiers = "night")
    fun themeDialogAndAmoledRecolourTheAppAndAreKept() = runComposeUiTest {
        start()
        openSettings()
        assertEquals("System follows the night mode", Color(0xFF121216).toArgb(), pixel())
        onNodeWithText("Theme").performClick()
        onNodeWithText("Light").performClick()
        assertEquals(Color(0xFFF6F6F9).toArgb(), pixel())
        onNodeWithText("AMOLED black").performClick()
        // AMOLED has no effect while the theme is Light.
        assertEquals("AMOLED only darkens a dark theme", Color(0xFFF6F6F9).toArgb(), pixel())
        onNodeWithText("Theme").performClick()
        onNodeWithText("Dark").performClick()
        // Dark with AMOLED already on gives pure black, and both choices must be stored.
        assertEquals(Color.Black.toArgb(), pixel())
        settle { Graph.settings.settings().let { it.theme == ThemeSetting.Dark && it.amoled } }
    }

    @Test
    fun switchesForScanOnLaunchAndResumeAreKept() = runComposeUiTest {
        start()
        openSettings()
        // performScrollTo fails when a node is missing, so every listed row must exist on the
        // Settings screen.
        listOf("Equalizer", "Sleep timer", "Scan music", "Folder exclusions", "Privacy", "About JPlayer").forEach {
            onNodeWithText(it).performScrollTo()
        }
        // Scan on launch starts on, and one click must turn it off.
        onNode(isToggleable() and hasText("Scan on launch")).performScrollTo().performClick().assertIsOff()
        // Each change is stored before the next, so the later one is not overwritten.
        settle { !Graph.settings.settings().scanOnLaunch }
        onNode(isToggleable() and hasText("Resume last session")).performScrollTo().performClick().assertIsOff()
        settle { Graph.settings.settings().let { !it.scanOnLaunch && !it.resumeLastSession } }
    }

    @Test
    fun welcomeGrantLoadsLibraryAndPermissionsDialogAllowsTheRest() = runComposeUiTest {
        // With nothing granted, the welcome prompt shows first.
        val activity = start(granted = arrayOf())
        awaitText("Allow access to my media")
        AppHost.answerPermissions(activity)
        onNodeWithText("Open settings").performScrollTo().performClick()
        // generateSequence drains started activities until none remain, and one of them must open
        // the app's details in system settings.
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }.any { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS })
        onNodeWithText("Allow access to my media").performScrollTo().performClick()
        // After the welcome button asks, the returned names must include READ_MEDIA_AUDIO.
        assertTrue(Manifest.permission.READ_MEDIA_AUDIO in AppHost.answerPermissions(activity, Manifest.permission.READ_MEDIA_AUDIO))
        openSettings()
        row("App permissions")
        // Audio alone counts as 1 of 3; granting video below moves the count to 2 of 3.
        awaitText("1 of 3 granted")
        // The first Allow must ask for video only.
        onAllNodes(hasText("Allow") and hasClickAction())[0].performClick()
        assertEquals(listOf(Manifest.permission.READ_MEDIA_VIDEO), AppHost.answerPermissions(activity, Manifest.permission.READ_MEDIA_VIDEO))
        awaitText("2 of 3 granted")
    }

    @Test
    fun grantMadeInSystemSettingsLoadsLibraryOnReturn() = runComposeUiTest {
        AppHost.seed()
        // The service and the activity are built by hand so that the activity's lifecycle can be
        // driven directly.
        Robolectric.buildService(PlaybackService::class.java).create()
        val launched = Robolectric.buildActivity(MainActivity::class.java).setup()
        show(launched.get())
        AppHost.answerPermissions(launched.get())
        onNodeWithText("Open settings").performScrollTo().performClick()
        // The grant is made while the activity is stopped, as it would be from system settings,
        // and restart plus resume must then load the library.
        launched.pause().stop()
        AppHost.grant(Manifest.permission.READ_MEDIA_AUDIO)
        launched.restart().resume()
        awaitText("Morning Light")
    }

    @Test
    fun equalizerChangesReachThePlayersAudioSession() = runComposeUiTest {
        val activity = start()
        // The device effects are patched before any equalizer change is made.
        val (eq, _) = deviceEffects()
        openSettings()
        row("Equalizer")
        awaitText("Enable equalizer")
        onNode(isToggleable()).performClick()
        settle { eq.enabled }
        onNodeWithText("Rock").performClick()
        // Rock's gains of 4, 2, -1, 2 and 4 dB read back in millibels.
        settle { eq.enabled && eq.levels() == listOf(400, 200, -100, 200, 400) }
        fun slide(index: Int, value: Float) = onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))[index]
            .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
        slide(5, 5f) // Bass
        // Bass 5 on top of Rock's 4 dB at 60 Hz gives 9 dB.
        settle { eq.levels()[0] == 900 }
        slide(2, 3f) // the 910 Hz band
        // Moving a band slider switches the preset to Custom.
        settle { eq.levels()[2] == 300 && activity.model.settings.value.equalizerPreset == "Custom" }
        val heard = eq.levels()
        onNodeWithText("Save preset").tap()
        // A padded name is entered, and the picker later shows it as Mine.
        onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText)).performTextInput("  Mine ")
        onNodeWithText("Save").performClick()
        // Another preset, then the saved one: what was heard at save comes back, Bass added once.
        onNodeWithText("Pop").performClick()
        // Pop must change the levels before the saved preset is chosen.
        settle { eq.levels() != heard }
        awaitText("Mine").performClick()
        settle { eq.levels() == heard && activity.model.settings.value.equalizerPreset == "Custom" }
    }

    @Test
    fun backupExportsToAPickedFileAndRestoresIt() = runComposeUiTest {
        val activity = start()
        val dir = Files.createTempDirectory("backup").toFile()
        fun pick(file: File) {
            settle()
            // Settling first lets the picker request start; the next activity started for a result
            // then gets RESULT_OK with the file's URI.
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        openSettings()
        // One favorite, song 2, is added so that the export holds it.
        activity.model.toggleFavorite(2)
        row("Export backup")
        pick(File(dir, "jplayer.json"))
        awaitMessage("Backup exported")
        val json = JSONObject(File(dir, "jplayer.json").readText())
        // The exported file names the app and lists the one favorite.
        assertEquals("JPlayer", json.getString("app"))
        assertEquals(1, json.getJSONArray("favorites").length())
        row("Restore backup")
        pick(File(dir, "jplayer.json"))
        // Restoring the same file reports no playlists and the one favorite.
        awaitMessage("Restored 0 playlists and 1 favorites")
        File(dir, "notes.json").writeText("""{"app": "Other"}""")
        row("Restore backup")
        pick(File(dir, "notes.json"))
        // A file naming another app fails the restore with this message.
        awaitMessage("Restore failed: This file is not a JPlayer backup.")
        dir.deleteRecursively()
    }

    @Test
    fun aboutAndPrivacyOpenFromSettingsAndBackReturns() = runComposeUiTest {
        start()
        openSettings()
        row("About JPlayer")
        awaitText("Developed by Example Studio")
        // The first clickable node on About is clicked and Settings must show again; Privacy is
        // checked the same way.
        onAllNodes(hasClickAction())[0].performClick()
        awaitText("App permissions")
        row("Privacy")
        awaitText("No internet permission")
        onAllNodes(hasClickAction())[0].performClick()
        awaitText("App permissions")
        assertTrue(onAllNodes(hasText("No internet permission")).fetchSemanticsNodes().isEmpty())
    }
}
