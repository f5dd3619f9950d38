/*
 * Purchase cart line whose buy price defaults to the product's own buyPrice.
 */
package com.fenlalor.storesystem.data.model

data class PurchaseCartLine(
    val product: ProductItem,
    val quantity: Double = 1.0,
    val buyPrice: Double = product.buyPrice
) {
    /**
     * Recomputed on every read, never stored: quantity 3.0 at buyPrice 2.5 gives 7.5.
     */
    val lineTotal: Double get() = quantity * buyPrice
}
