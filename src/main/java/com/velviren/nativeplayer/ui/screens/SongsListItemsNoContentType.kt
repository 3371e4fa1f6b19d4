package com.velviren.nativeplayer.ui.screens

// Default content type for song items: every item shares the null type.
internal object SongsListItemsNoContentType : (Any?) -> Any? {
    /**
     * The argument is ignored, so this fits a list of any item type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
