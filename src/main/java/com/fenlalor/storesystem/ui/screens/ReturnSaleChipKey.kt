/*
 * Turns an index into a key by applying key to the sale at that index; an out-of-range index
 * throws.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.model.SaleItem

class ReturnSaleChipKey(
    private val key: (SaleItem) -> Any,
    private val items: List<SaleItem>
) : (Int) -> Any {
    override fun invoke(
        index: Int
    ): Any {
        return key.invoke(items[ index])
    }
}
