/*
 * Maps a lazy list index to a content type by applying the item-based lambda to that sale.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.model.SaleItem

internal class ReportsSaleContentTypeByIndex(
    private val contentType: (SaleItem) -> Any?,
    private val items: List<SaleItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
