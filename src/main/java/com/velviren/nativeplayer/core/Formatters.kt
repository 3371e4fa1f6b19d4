package com.velviren.nativeplayer.core

import java.util.Locale

/** Short display texts shared by the screens. */
object Formatters {
    /**
     * Relative age of [epochMs]: "never" for null, "just now" under a minute (a time in the future
     * counts as now), then minutes, hours and days, e.g. "5 min ago", "3 h ago", "2 d ago".
     */
    fun timeAgo(epochMs: Long?): String {
        if (epochMs == null) return "never"
        val minutes = (System.currentTimeMillis() - epochMs).coerceAtLeast(0L) / 60_000L
        return when {
            minutes < 1 -> "just now"
            minutes < 60 -> "$minutes min ago"
            minutes < 60 * 24 -> "${minutes / 60} h ago"
            else -> "${minutes / (60 * 24)} d ago"
        }
    }

    /** "1 song", "0 songs", "12 songs". */
    fun songCount(n: Int): String = count(n, "song")

    /** [noun] with a plain "s" plural: count(1, "album") is "1 album", count(2, "album") "2 albums". */
    fun count(n: Int, noun: String): String = if (n == 1) "$n $noun" else "$n ${noun}s"

    /**
     * Up to two uppercase initials from the first letters of the first two words, e.g. "Neon Rows"
     * gives "NR" and "aurora" gives "A". A blank name gives "?".
     */
    fun initials(name: String): String {
        val letters = name.trim()
            .split(Regex("\\s+"))
            .mapNotNull { word -> word.firstOrNull { it.isLetterOrDigit() } }
            .take(2)
            .joinToString("")
            .uppercase(Locale.getDefault())
        return letters.ifEmpty { name.trim().take(1).uppercase(Locale.getDefault()).ifEmpty { "?" } }
    }

    /** Playing time as "m:ss", or "h:mm:ss" from one hour on; negative values show as 0:00. */
    fun duration(ms: Long): String {
        val totalSeconds = ms.coerceAtLeast(0L) / 1000L
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        return if (hours > 0) {
            String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.US, "%d:%02d", minutes, seconds)
        }
    }
}
