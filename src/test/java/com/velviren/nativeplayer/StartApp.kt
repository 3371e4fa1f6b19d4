package com.velviren.nativeplayer

import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.v2.runComposeUiTest
import java.io.File
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start example: seeds the media stand-in, grants the media permissions, starts
 * PlaybackService, launches MainActivity and writes the first screen to target/start.png.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun launchShowsHome() = runComposeUiTest {
        AppHost.seed()
        AppHost.grant()
        val activity = AppHost.launch()
        show(activity)
        awaitText("Recently added")
        awaitText("Morning Light")
        val image = onAllNodes(isRoot())[0].captureToImage()
        val png = Image.makeFromBitmap(image.asSkiaBitmap()).encodeToData(EncodedImageFormat.PNG)!!
        File("target/start.png").writeBytes(png.bytes)
    }
}
