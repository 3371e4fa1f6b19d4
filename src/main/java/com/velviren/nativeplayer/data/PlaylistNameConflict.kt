/*
 * Raised when a playlist name is already taken, carrying that name.
 */
package com.velviren.nativeplayer.data

class PlaylistNameConflict(val name: String) : Exception("A playlist named \"$name\" already exists.")
