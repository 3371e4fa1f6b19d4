/*
 * A function that ignores its argument and always returns null.
 */
package com.velviren.nativeplayer.ui.screens

object NullItemKey :
    (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
