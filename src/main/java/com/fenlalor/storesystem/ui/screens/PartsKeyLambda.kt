/*
 * Turns a list index into the key the given function computes for the part stored there.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.model.ProductItem

class PartsKeyLambda(
    private val key: (ProductItem) -> Any,
    private val items: List<ProductItem>,
): (Int) -> Any {
    override fun invoke(
        index: Int,
    ) = key(this.items[index])
}
