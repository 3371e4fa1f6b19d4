/*
 * Snapshot of the three permission flags, with how many of the three are granted.
 */
package com.velviren.nativeplayer.core

data class PermissionState(
    val audio: Boolean = false,
    val video: Boolean = false,
    val notifications: Boolean = false
) {
    val grantedCount: Int get() = listOf(audio, video, notifications).count { it }
    val total: Int get() = 3
    val allGranted: Boolean get() = audio && video && notifications
}
