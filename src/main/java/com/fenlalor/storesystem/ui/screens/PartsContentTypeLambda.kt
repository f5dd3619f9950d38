/*
 * Gives the content type that the given function returns for the part at a list index.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.model.ProductItem

class PartsContentTypeLambda(
    private val contentType: (ProductItem) -> Any?,
    private val items: List<ProductItem>,
): (Int) -> Any? {
    override fun invoke(
        index: Int,
    ) = contentType(this.items[index])
}
