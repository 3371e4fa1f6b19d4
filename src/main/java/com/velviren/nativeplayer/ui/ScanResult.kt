/*
 * Runs a media scan, clears cached artwork after it succeeds, and wraps the outcome or any thrown
 * error in a Result.
 */
package com.velviren.nativeplayer.ui

import com.velviren.nativeplayer.Graph
import com.velviren.nativeplayer.data.MediaStoreScanner

internal suspend fun scanResult(model: JPlayerViewModel): Result<MediaStoreScanner.Outcome> = try {
    // Each progress report replaces the view model's scan value.
    val outcome = Graph.scanner.scan { progress -> model._scan.value = progress }
    // Drop cached artwork once the scan has finished.
    Graph.artwork.clear()
    Result.success(outcome)
} catch (e: Throwable) {
    Result.failure(e)
}
