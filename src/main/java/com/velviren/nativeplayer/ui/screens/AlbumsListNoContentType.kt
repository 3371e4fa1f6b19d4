/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.velviren.nativeplayer.ui.screens

internal object AlbumsListNoContentType : (Any) -> Nothing? {
  override fun invoke(it: Any): Nothing? = null
}
