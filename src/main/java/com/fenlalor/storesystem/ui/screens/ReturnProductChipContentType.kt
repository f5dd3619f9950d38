/*
 * Turns an index into a content type by passing the product stored at that index in items to
 * contentType.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.model.ProductItem

class ReturnProductChipContentType(
    private val contentType: (ProductItem) -> Any?,
    private val items: List<ProductItem>
) : (Int) -> Any? {
    override fun invoke(
        index: Int
    ): Any? {
        return contentType.invoke(items[ index])
    }
}
