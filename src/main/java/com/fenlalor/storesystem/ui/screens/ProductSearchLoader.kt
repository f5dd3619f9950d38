/*
 * Refreshes the product list state with the repository's results for the current barcode search
 * text, reading the query once per call.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState

import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.ProductItem

class ProductSearchLoader(
    private val core: StoreRepository,
    private val barcodeSearch: MutableState<String>,
    private val products: MutableState<List<ProductItem>>,
) {
    suspend operator fun invoke() {
        products.value = core.getProducts(barcodeSearch.value)
    }
}
