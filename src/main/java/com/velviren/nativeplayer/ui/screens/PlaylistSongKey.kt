package com.velviren.nativeplayer.ui.screens

// Maps an item index to the key of the item at that index.
class ItemsKey(private val key: (Any?) -> Any, private val items: List<Any?>) : Function1<Int, Any> {
  /**
   * index must lie within items, or get throws IndexOutOfBoundsException.
   */
  override fun invoke(index: Int): Any = key.invoke(items.get(index = index))
}
