/*
 * Finds a lyrics file for a song and turns its text into a LyricsDocument. Candidate paths are
 * gathered in priority order, then each existing file is read and parsed until one yields a
 * document. Timed lines win over plain text, which is kept only when no timestamp parsed.
 */
package com.velviren.nativeplayer.core

import java.io.File
import kotlin.text.Regex
import kotlin.text.RegexOption

object LyricsParser {
    /**
     * Matches [m:ss], [m:ss.f] or [m:ss:f] with one to three fraction digits.
     */
    private val timePattern = Regex("""\[(\d{1,3}):(\d{1,2})(?:[.:](\d{1,3}))?]""")
    private val offsetPattern = Regex("""\[offset:\s*([+-]?\d+)\s*]""", RegexOption.IGNORE_CASE)

    fun loadForSong(path: String, title: String, manualPath: String?): LyricsDocument? {
        // Insertion-ordered set: earlier candidates take priority and a duplicate path is tried
        // once.
        val candidates = linkedSetOf<String>()
        manualPath
            ?.takeIf { it.isNotBlank() && !it.startsWith("content://") }
            ?.let(candidates::add)
        if (path.startsWith("/")) {
            val file = File(path)
            val folder = file.parent.orEmpty()
            val base = file.nameWithoutExtension
            if (folder.isNotEmpty()) {
                listOf("lrc", "LRC", "Lrc", "txt", "TXT").forEach { extension ->
                    candidates.add(File(folder, "$base.$extension").absolutePath)
                }
                // Characters not allowed in file names become underscores, so a title "A/B" looks
                // for "A_B.lrc".
                val safeTitle = title.trim().replace(Regex("""[\\/:*?"<>|]"""), "_")
                if (safeTitle.isNotEmpty() && safeTitle != base) {
                    listOf("lrc", "LRC", "txt").forEach { extension ->
                        candidates.add(File(folder, "$safeTitle.$extension").absolutePath)
                    }
                }
                candidates.add(File(File(folder, "lyrics"), "$base.lrc").absolutePath)
            }
        }
        // A missing, unreadable or unparseable candidate yields null, so the search moves on.
        return candidates.firstNotNullOfOrNull { candidate ->
            try {
                val file = File(candidate)
                if (!file.isFile) return@firstNotNullOfOrNull null
                parse(file.readText(), candidate)
            } catch (_: Exception) {
                null
            }
        }
    }

    fun parse(content: String, sourcePath: String? = null): LyricsDocument? {
        if (content.isBlank()) return null
        // Only the first offset tag counts, and it shifts every timestamp: a positive offset shows
        // the lines earlier.
        val offset = offsetPattern.find(content)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        val synced = mutableListOf<LyricLine>()
        val plain = mutableListOf<String>()
        content.lineSequence().forEach { rawLine ->
            val line = rawLine.trim()
            // Blank lines are kept as paragraph breaks only before the first timed line.
            if (line.isEmpty()) { if (synced.isEmpty()) plain += ""; return@forEach }
            val matches = timePattern.findAll(line).toList()
            if (matches.isEmpty()) {
                // Bracketed lines with a colon but no timestamp, such as [ar:Name], are dropped.
                if (!(line.startsWith("[") && line.endsWith("]") && line.contains(":"))) plain += line
                return@forEach
            }
            val text = line.replace(timePattern, "").trim()
            // A line with several timestamps yields one entry per timestamp, all with the same
            // text.
            matches.forEach { match ->
                val minutes = match.groupValues[1].toIntOrNull() ?: 0
                val seconds = match.groupValues[2].toIntOrNull() ?: 0
                // The fraction is right-padded to three digits and read as milliseconds: "5" gives
                // 500, "12" gives 120.
                val fraction = match.groupValues[3].ifEmpty { "0" }.padEnd(3, '0').take(3).toIntOrNull() ?: 0
                // For example [01:02.5] with offset 200 gives 60000 + 2000 + 500 - 200 = 62300;
                // negative times are dropped.
                val time = minutes * 60_000L + seconds * 1_000L + fraction - offset
                if (time >= 0L) synced += LyricLine(time, text.ifEmpty { "♪" })
            }
        }
        if (synced.isNotEmpty()) {
            // Stable sort, so lines with equal times keep their file order.
            synced.sortBy { it.timeMs }
            return LyricsDocument(synced, synced.map { it.text }, sourcePath, true)
        }
        // Leading and trailing blank lines are trimmed; content that is all blank gives null.
        while (plain.firstOrNull()?.isEmpty() == true) plain.removeAt(0)
        while (plain.lastOrNull()?.isEmpty() == true) plain.removeAt(plain.lastIndex)
        return plain.takeIf { it.isNotEmpty() }?.let { LyricsDocument(emptyList(), it, sourcePath, false) }
    }
}
