/*
 * Adds needQty to a product's quantity, saves the copy and returns saveProduct's Long result.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.ProductItem

suspend fun saveProductQuantity(
    core: StoreRepository,
    product: ProductItem,
    needQty: Double
): Long {
    // For example, quantity 3.0 with needQty 2.0 saves 5.0, and the passed product keeps 3.0.
    return core.saveProduct(product.copy(quantity = product.quantity + needQty))
}
