package com.velviren.nativeplayer.ui.screens

// Default content type for folder items: every item shares the null type.
internal object FoldersListItemsNoContentType : (Any?) -> Any? {
    /**
     * The argument is ignored, so this fits a list of any item type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
