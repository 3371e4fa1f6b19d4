/*
 * Checks, without the UI, the rules the playback features rely on: how LyricsParser reads LRC and
 * plain text and finds a lyrics file for a song path, how play history is ordered and counted, and
 * how previous and next behave under repeat-one. The lyrics tests call LyricsParser directly on
 * strings and on files in a temporary folder. The other tests first seed and scan the library, so
 * Graph's repositories and playback controller hold the seeded songs. The repeat test idles the
 * main looper after each command so queued player work runs before state is read.
 */
package com.velviren.nativeplayer

import android.os.Looper
import androidx.media3.common.Player
import com.velviren.nativeplayer.core.LyricLine
import com.velviren.nativeplayer.core.LyricsParser
import com.velviren.nativeplayer.data.model.RepeatSetting
import com.velviren.nativeplayer.playback.PlaybackService
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the playback jobs rest on: lyrics, play history, the saved queue, skipping. */
@RunWith(RobolectricTestRunner::class)
class PlaybackRulesTest {
    @get:Rule val dir = TemporaryFolder()

    /**
     * The scan gets an empty callback, and its results must be in the library before history or
     * playback is touched.
     */
    private fun scanSeed() { AppHost.seed(); Graph.scanner.scan {} }

    @Test
    fun parsesSyncedAndPlainLyrics() {
        // Worked with the +250 offset: [00:02.5] is 2 500 − 250 = 2 250 and [00:10.05] is 10 050 −
        // 250 = 9 800. The empty [01:01.123] line becomes 61 123 − 250 = 60 873, shown as "♪". The
        // [ti:] tag and the untimed [Intro] give no line.
        val synced = LyricsParser.parse("[ti:Song]\n[offset:+250]\n[offset:9000]\n[00:02.5][00:10.05]Chorus\n[01:01.123]\n[Intro]")!!
        // Only the first offset counts; each timestamp gives a line; fractions pad to ms; sorted.
        assertEquals(listOf(LyricLine(2_250, "Chorus"), LyricLine(9_800, "Chorus"), LyricLine(60_873, "♪")), synced.lines)
        // indexAt gives the last line starting at or before the position, or −1 before the first:
        // 0 → −1, 2 250 and 9 799 → 0, 9 800 → 1, 99 000 → 2.
        assertEquals(listOf(-1, 0, 0, 1, 2), listOf(0L, 2_250, 9_799, 9_800, 99_000).map(synced::indexAt))
        // Timestamps the offset pushes below zero are dropped.
        assertEquals(listOf(LyricLine(500, "B")), LyricsParser.parse("[offset:1500]\n[00:01]A\n[00:02]B")!!.lines)
        // With no timestamps the text is plain: tags such as [ar:] are removed, a bracketed
        // [Chorus] stays, inner blank lines stay and outer ones are trimmed.
        val plain = LyricsParser.parse("\n[ar:Someone]\nFirst\n\n[Chorus]\n\n")!!
        assertEquals(false, plain.isSynced)
        assertEquals("First\n\n[Chorus]", plain.plainText)
        // A tag plus whitespace leaves nothing, so there are no lyrics.
        assertNull(LyricsParser.parse("[ar:Someone]\n \n"))
    }

    @Test
    fun findsLyricsStoredBesideOrInALyricsFolder() {
        // The song file is never written; its path only locates files beside it and in a lyrics
        // subfolder.
        val song = File(dir.root, "Song.mp3").path
        assertNull(LyricsParser.loadForSong(song, "Song", null))
        File(dir.newFolder("lyrics"), "Song.lrc").writeText("[00:01.00]From the folder")
        assertEquals("From the folder", LyricsParser.loadForSong(song, "Song", null)!!.plainText)
        // A .txt beside the song is preferred over the synced .lrc in the lyrics folder, so the
        // result is plain.
        File(dir.root, "Song.txt").writeText("Plain words")
        assertEquals(false, LyricsParser.loadForSong(song, "Song", null)!!.isSynced)
        val stored = File(dir.root, "stored.lrc").apply { writeText("[00:03.00]Stored path") }
        // An explicit stored path is used even though its file name does not match the song.
        assertEquals(stored.path, LyricsParser.loadForSong(song, "Song", stored.path)!!.sourcePath)
    }

    @Test
    fun playHistoryOrdersRecentAndMostPlayed() {
        scanSeed()
        // The 5 ms sleeps keep play timestamps distinct so the recency order is deterministic.
        listOf(1L, 2L, 3L, 1L).forEach { Graph.playlists.recordPlay(it); Thread.sleep(5) }
        Graph.playlists.recordPlay(99) // not in the library: nothing is stored
        assertEquals(listOf(1L, 3L, 2L), Graph.playlists.recentlyPlayed().map { it.id })
        // Song 1 leads with two plays; 3 and 2 tie at one play, and the expected order puts 3,
        // played later, first.
        assertEquals(listOf(1L, 3L, 2L), Graph.playlists.mostPlayed().map { it.id })
        assertEquals(listOf(2, 1, 0), listOf(1L, 2L, 99L).map(Graph.playlists::playCount))
    }

    @Test
    fun repeatOneStillLetsTheUserSkipAndPreviousRestartsFirst() {
        scanSeed()
        Robolectric.buildService(PlaybackService::class.java).create()
        val playback = Graph.playback
        // idle runs the main looper's pending tasks so player commands take effect before state is
        // read.
        val idle = { shadowOf(Looper.getMainLooper()).idle() }
        playback.playSongs(Graph.music.getSongs(), 0) // Morning Light, Night Drive, Quiet Harbor
        playback.setRepeat(RepeatSetting.One)
        idle()
        val now = { playback.state.value.currentSongId }
        playback.previous(); idle()
        assertEquals(1L, now()) // the first track restarts
        // Repeat-one does not trap next: it moves on to song 2, and the mode stays ONE.
        playback.next(); idle()
        assertEquals(2L, now())
        assertEquals(Player.REPEAT_MODE_ONE, playback.state.value.repeatMode)
        // Here previous moves back to song 1 rather than restarting song 2.
        playback.previous(); idle()
        assertEquals(1L, now())
    }
}
