package com.velviren.nativeplayer.ui.screens

/** Sort modes for the videos list. */
internal enum class VideoSort(val label: String) { Newest("Recently added"), Name("Name (A-Z)"), Duration("Longest first") }
