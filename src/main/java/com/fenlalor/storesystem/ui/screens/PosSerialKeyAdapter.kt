/*
 * Returns the key of the serial at a list index; out-of-range indexes throw.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.model.ProductSerialItem

class PosSerialKeyAdapter(
    private val key: (ProductSerialItem) -> Any,
    private val items: List<ProductSerialItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
