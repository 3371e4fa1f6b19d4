package com.velviren.nativeplayer.ui.screens

// Default content type for genre items: every item shares the null type.
internal object GenresListItemsNoContentType : (Any?) -> Any? {
    /**
     * The argument is ignored, so this fits a list of any item type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
