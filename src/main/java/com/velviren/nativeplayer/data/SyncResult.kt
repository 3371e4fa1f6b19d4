/*
 * Holds the total, added, updated and removed counts, and an all-zero empty value.
 */
package com.velviren.nativeplayer.data

data class SyncResult(
    val total: Int,
    val added: Int,
    val updated: Int,
    val removed: Int
) {
    companion object {
        val empty = SyncResult(0, 0, 0, 0)
    }
}
