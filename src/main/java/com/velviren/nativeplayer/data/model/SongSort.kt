/*
 * Song sort options, each pairing a label with an SQL ORDER BY clause; the non-title sorts break
 * ties by case-insensitive title.
 */
package com.velviren.nativeplayer.data.model

enum class SongSort(val label: String, val sqlOrder: String) {
    Title("Title (A-Z)", "title COLLATE NOCASE ASC"),
    DateAdded("Recently added", "date_added DESC, title COLLATE NOCASE ASC"),
    Duration("Duration", "duration DESC, title COLLATE NOCASE ASC"),
    Artist("Artist", "artist COLLATE NOCASE ASC, album COLLATE NOCASE ASC, track ASC, title COLLATE NOCASE ASC"),
    Album("Album", "album COLLATE NOCASE ASC, track ASC, title COLLATE NOCASE ASC"),
}
