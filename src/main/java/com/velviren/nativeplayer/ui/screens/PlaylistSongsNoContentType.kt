package com.velviren.nativeplayer.ui.screens

// Default content type for list items: none.
object PlaylistSongsNoContentType : Function1<Any?, Nothing?> {
  /**
   * Null puts every item in one shared, mutually compatible content type.
   */
  override fun invoke(it: Any?): Nothing? {
    return null
  }
}
