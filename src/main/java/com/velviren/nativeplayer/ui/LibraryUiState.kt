/*
 * Immutable library screen state: a snapshot, a loading flag that starts true, optional error text
 * and a permission flag.
 */
package com.velviren.nativeplayer.ui

import com.velviren.nativeplayer.data.model.LibrarySnapshot

data class LibraryUiState(
    val snapshot: LibrarySnapshot = LibrarySnapshot(),
    val loading: Boolean = true,
    val error: String? = null,
    val hasPermission: Boolean = false,
)
