/*
 * Returns the content type of the serial at a list index; out-of-range indexes throw.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.model.ProductSerialItem

class PosSerialContentTypeAdapter(
    private val contentType: (ProductSerialItem) -> Any?,
    private val items: List<ProductSerialItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
