/*
 * Builds the backup JSON on the IO dispatcher, then passes the JSON to onReady in the caller's
 * context or emits a failure message to the view model.
 */
package com.velviren.nativeplayer.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportBackupTask(model: JPlayerViewModel, onReady: (String) -> Unit) {
    runCatching {
        withContext(Dispatchers.IO) { exportBackupJson() }
    }.onSuccess(onReady)
        .onFailure {
            model._messages.tryEmit("Could not export backup: ${it.message}")
        }
}
