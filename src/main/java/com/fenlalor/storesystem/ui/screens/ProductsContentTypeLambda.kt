/*
 * Gives the content type for the product at a list index; an index outside the list throws.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.model.ProductItem

class ProductsContentTypeLambda(
    private val contentType: kotlin.jvm.functions.Function1<ProductItem, Any?>,
    private val items: List<ProductItem>,
): kotlin.jvm.functions.Function1<Int, Any?> {
    override fun invoke(
        index: Int,
    ) = contentType(this.items[index])
}
