/*
 * Gives the key the given function computes for the product at a list index; an out-of-range index
 * throws.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.model.ProductItem

class ProductsKeyLambda(
    private val key: kotlin.jvm.functions.Function1<ProductItem, Any>,
    private val items: List<ProductItem>,
): kotlin.jvm.functions.Function1<Int, Any> {
    override fun invoke(
        index: Int,
    ) = key(this.items[index])
}
