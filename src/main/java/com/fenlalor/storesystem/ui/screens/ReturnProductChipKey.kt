/*
 * Turns an index into a key by applying key to the product at that index; an out-of-range index
 * throws.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.model.ProductItem

class ReturnProductChipKey(
    private val key: (ProductItem) -> Any,
    private val items: List<ProductItem>
) : (Int) -> Any {
    override fun invoke(
        index: Int
    ): Any {
        return key.invoke(items[ index])
    }
}
