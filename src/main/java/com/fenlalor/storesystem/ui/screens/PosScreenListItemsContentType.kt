/*
 * Adapts a per-product contentType lambda to an index lookup, resolving each index through the
 * items list first.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.model.ProductItem

class PosScreenListItemsContentType(
    private val contentType: (ProductItem) -> Any?,
    private val items: List<ProductItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
