/*
 * Restores a JSON backup on the IO dispatcher, then reloads view-model state before passing the
 * result to the caller; any thrown failure becomes a user message instead.
 */
package com.velviren.nativeplayer.ui

import com.velviren.nativeplayer.Graph
import com.velviren.nativeplayer.data.BackupRestoreResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun JPlayerViewModel.restoreBackup(
    json: String,
    onResult: (BackupRestoreResult) -> Unit
) {
    runCatching { withContext(Dispatchers.IO) { Graph.backup.restoreJson(json) } }
        .onSuccess { result ->
            refreshAll()
            loadLibrary()
            onResult(result)
        }
        .onFailure { _messages.tryEmit("Restore failed: ${it.message}") }
}
