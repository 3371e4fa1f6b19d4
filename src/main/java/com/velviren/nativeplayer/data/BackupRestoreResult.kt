/*
 * Counts returned by a restore, for reporting to the user.
 */
package com.velviren.nativeplayer.data

data class BackupRestoreResult(
    val favoritesRestored: Int,
    val playlistsRestored: Int,
    val songsMatched: Int,
    val songsMissing: Int,
    val settingsRestored: Boolean,
)
