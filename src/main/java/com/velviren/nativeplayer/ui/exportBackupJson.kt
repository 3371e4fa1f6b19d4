/*
 * Suspending passthrough that returns the backup JSON string Graph.backup produces.
 */
package com.velviren.nativeplayer.ui

import com.velviren.nativeplayer.Graph

suspend fun exportBackupJson(): String = Graph.backup.exportJson()
