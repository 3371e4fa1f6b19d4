/*
 * Checks playlist naming, playlist membership, favorites, song search and search history through
 * Graph.playlists and Graph.library, with no UI. Before each test the seeded library gains two
 * songs whose title or file name contains % or _, characters that are wildcards in SQL LIKE
 * patterns. The library is then scanned so the repositories hold all five songs. conflict turns a
 * PlaylistNameConflict into the rejected name, or returns null when the call succeeds.
 */
package com.velviren.nativeplayer

import com.velviren.nativeplayer.data.PlaylistNameConflict
import com.velviren.nativeplayer.data.model.SmartPlaylist
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The playlist, favorite and search rules the UI jobs rest on, through the app's repositories. */
@RunWith(RobolectricTestRunner::class)
class PlaylistRulesTest {
    /**
     * The getters read Graph on each access, so they use the objects set up by the scan before
     * each test.
     */
    private val playlists get() = Graph.playlists
    private val library get() = Graph.library

    @Before
    fun scanSeededSongs() {
        AppHost.seed()
        AppHost.addSong(4, "100% Pure", artist = "DJ Velora", path = "/storage/emulated/0/Music/pure.mp3")
        AppHost.addSong(5, "Untitled", artist = "Tape", genre = "Lo-fi", path = "/storage/emulated/0/Music/rec_0042.mp3")
        AppHost.grant()
        Graph.scanner.scan {}
    }

    private fun conflict(block: () -> Unit): String? =
        try { block(); null } catch (e: PlaylistNameConflict) { e.name }

    @Test
    fun namesConflictWithoutRegardToCase() {
        // Names are trimmed before they are stored.
        val road = playlists.createPlaylist("  Road ")
        assertEquals("Road", road.name)
        // Conflicts ignore case and report the name as requested.
        assertEquals("road", conflict { playlists.createPlaylist("road") })
        // A blank name is reported as "Untitled playlist", so blank creation is refused here under
        // that name.
        assertEquals("Untitled playlist", conflict { playlists.createPlaylist("   ") })
        val mix = playlists.createPlaylist("Mix")
        // Renaming onto another playlist's name in a different case is refused.
        assertEquals("ROAD", conflict { playlists.renamePlaylist(mix.id, "ROAD") })
        playlists.renamePlaylist(road.id, "ROAD") // its own name in another case
        playlists.renamePlaylist(mix.id, " ")     // blank: ignored
        assertEquals(setOf("ROAD", "Mix"), playlists.playlists().map { it.name }.toSet())
    }

    @Test
    fun playlistSongsAddSkipDuplicatesReorderRemove() {
        val id = playlists.createPlaylist("Road").id
        // Worked: 1, 2, 1 adds 2, since the repeat within the same call is skipped. Then 2, 3 adds
        // only 3, and 3 adds nothing.
        assertEquals(2, playlists.addSongsToPlaylist(id, listOf(1, 2, 1)))
        assertEquals(1, playlists.addSongsToPlaylist(id, listOf(2, 3)))
        assertEquals(0, playlists.addSongsToPlaylist(id, listOf(3)))
        assertEquals(listOf(1L, 2L, 3L), playlists.playlistSongs(id).map { it.id })
        playlists.reorderPlaylistSongs(id, listOf(3, 1, 2))
        assertEquals(listOf(3L, 1L, 2L), playlists.playlistSongs(id).map { it.id })
        playlists.removeSongFromPlaylist(id, 1)
        // A removed song that is added back goes to the end: 3, 2, 1.
        playlists.addSongsToPlaylist(id, listOf(1))
        assertEquals(listOf(3L, 2L, 1L), playlists.playlistSongs(id).map { it.id })
        assertEquals(3, playlists.playlist(id)!!.songCount)
        playlists.deletePlaylist(id)
        assertTrue(playlists.playlistSongs(id).isEmpty())
    }

    @Test
    fun toggleFavoriteFlipsAndCounts() {
        // toggleFavorite returns the new state: true when added, false when removed.
        assertTrue(playlists.toggleFavorite(1))
        assertTrue(playlists.toggleFavorite(2))
        assertFalse(playlists.toggleFavorite(1))
        assertEquals(setOf(2L), playlists.favoriteIds())
        // The Favorites smart playlist reflects the toggles, leaving only song 2.
        assertEquals(1, playlists.smartCount(SmartPlaylist.Favorites))
        assertEquals(listOf(2L), playlists.smartSongs(SmartPlaylist.Favorites).map { it.id })
    }

    @Test
    fun searchMatchesEachColumnAndTakesWildcardsLiterally() {
        fun ids(q: String) = library.searchSongs(q).map { it.id }.toSet()
        assertEquals(setOf(2L), ids("night"))        // title
        assertEquals(setOf(2L), ids("NEON"))         // artist, any case
        assertEquals(setOf(1L, 3L), ids("daybreak")) // album
        assertEquals(setOf(5L), ids("lo-fi"))        // genre
        assertEquals(setOf(5L), ids("0042"))         // file name
        // "%" matches only the song whose title contains it, and "c_0" matches only the path
        // containing rec_0042, so both are taken as literal text.
        assertEquals(setOf(4L), ids("%"))
        assertEquals(setOf(5L), ids("c_0"))
        // A blank query returns nothing.
        assertTrue(ids("  ").isEmpty())
    }

    @Test
    fun searchHistoryKeepsNewestTwentyOncePerQuery() {
        library.addSearch("Rock")
        // " rock " is trimmed and matches "Rock" without regard to case, so it replaces it as
        // "rock". The blank entry is ignored.
        library.addSearch(" rock ")
        library.addSearch("  ")
        assertEquals(listOf("rock"), library.searchHistory())
        (1..25).forEach { Thread.sleep(2); library.addSearch("q$it") }
        // The default call returns the 8 newest, q25 down to q18.
        assertEquals((25 downTo 18).map { "q$it" }, library.searchHistory())
        // Even with a limit of 100 only 20 remain, q25 down to q6, so q1 to q5 and "rock" were
        // dropped.
        assertEquals((25 downTo 6).map { "q$it" }, library.searchHistory(100))
    }
}
