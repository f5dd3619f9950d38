/*
 * Maps a lazy-list index to the key computed for the ProductItem at that position in items.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.model.ProductItem

class PosScreenListItemsKey(
    private val key: ((ProductItem) -> Any),
    private val items: List<ProductItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
