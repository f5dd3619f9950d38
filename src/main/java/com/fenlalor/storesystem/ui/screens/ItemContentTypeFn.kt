package com.fenlalor.storesystem.ui.screens

/**
 * Maps a list index to the content type of the item at that index.
 */
class ItemContentTypeFn(private val contentType: (com.fenlalor.storesystem.data.model.ProductItem) -> Any?, private val items: List<com.fenlalor.storesystem.data.model.ProductItem>) : (Int) -> Any? {
    /**
     * The index must be within items; the content type may be null.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
