/*
 * Turns an index into a content type by passing the sale stored at that index in items to
 * contentType.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.model.SaleItem

class ReturnSaleChipContentType(
    private val contentType: (SaleItem) -> Any?,
    private val items: List<SaleItem>
) : (Int) -> Any? {
    override fun invoke(
        index: Int
    ): Any? {
        return contentType.invoke(items[ index])
    }
}
