package com.fenlalor.storesystem.ui.screens

/**
 * Maps a list index to the key of the item at that index.
 */
class ItemKeyFn(private val key: (com.fenlalor.storesystem.data.model.ProductItem) -> Any, private val items: List<com.fenlalor.storesystem.data.model.ProductItem>) : (Int) -> Any {
    /**
     * The index must be within items; the key function must return a non-null value.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
