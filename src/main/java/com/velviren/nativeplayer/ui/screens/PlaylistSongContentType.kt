package com.velviren.nativeplayer.ui.screens

// Maps an item index to the content type of the item at that index.
class ItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
  /**
   * Looks items up at call time, so index must lie within items.
   */
  override fun invoke(index: Int): Any? = contentType.invoke(items.get(index = index))
}
