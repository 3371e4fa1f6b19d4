/*
 * Ticks once a second, publishing the time left, and finishes sleep once endsAt has passed.
 */
package com.velviren.nativeplayer.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.runSleepTimer(model: JPlayerViewModel, endsAt: Long) {
    while (isActive) {
        delay(1_000)
        val remaining = endsAt - System.currentTimeMillis()
        // With endsAt 2,500 ms ahead, the ticks publish 1,500 and then 500, and the third tick
        // finishes.
        if (remaining <= 0) {
            model.finishSleep()
            return
        }
        model._sleep.value = model._sleep.value.copy(remainingMs = remaining)
    }
}
