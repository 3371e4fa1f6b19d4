/*
 * Holds parsed lyrics, as timed lines or plain text, and finds the timed line current at a
 * playback position.
 */
package com.velviren.nativeplayer.core

data class LyricsDocument(
    val lines: List<LyricLine>,
    val plainLines: List<String>,
    val sourcePath: String?,
    val isSynced: Boolean
) {
    val plainText: String
        get() = plainLines.joinToString("\n")

    /**
     * Binary search for the last line starting at or before positionMs; lines must be time-sorted,
     * e.g. times 0, 5000, 9000 at 6000 give 1.
     */
    fun indexAt(positionMs: Long): Int {
        if (lines.isEmpty() || positionMs < lines.first().timeMs) return -1
        var low = 0
        var high = lines.lastIndex
        var result = -1
        while (low <= high) {
            val mid = (low + high) ushr 1
            val time = lines[mid].timeMs
            if (time <= positionMs) {
                result = mid
                low = mid + 1
            } else {
                high = mid - 1
            }
        }
        return result
    }
}
