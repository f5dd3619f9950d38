/*
 * Hands the product and its edit-field states to saveProductInBackground on the IO dispatcher.
 * Once that returns, it clears the editing product on the caller's context.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.ProductItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Takes a StoreRepository, unlike the accessory and audit helpers, which take a
 * StoreErpRepository.
 */
suspend fun saveAndCloseProduct(
    repository: StoreRepository,
    prod: ProductItem,
    nameState: MutableState<String>,
    barcodeState: MutableState<String>,
    imeiState: MutableState<String>,
    buyState: MutableState<String>,
    sellState: MutableState<String>,
    halfWState: MutableState<String>,
    wholeState: MutableState<String>,
    qtyState: MutableState<String>,
    minQState: MutableState<String>,
    catState: MutableState<String>,
    editingProdState: MutableState<ProductItem?>
) {
    // Suspends the caller until the save returns. If the save throws, the next line is skipped and
    // editingProdState stays set.
    withContext(Dispatchers.IO) {
        saveProductInBackground(repository, prod, nameState, barcodeState, imeiState, buyState, sellState, halfWState, wholeState, qtyState, minQState, catState)
    }
    // Close the edit dialog once the save has finished
    editingProdState.value = null
}
