package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.ProductItem

/**
 * Called from saveAndCloseProduct on the IO dispatcher. Saves a copy of the product with the
 * dialog's values; fields not listed keep the product's values.
 */
fun saveProductInBackground(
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
    catState: MutableState<String>
) {
    // Text that does not parse saves as zero. For example, "12,5" gives 0.0.
    repository.saveProduct(prod.copy(
        name = nameState.value, barcode = barcodeState.value, imei = imeiState.value,
        buyPrice = buyState.value.toDoubleOrNull() ?: 0.0,
        sellPrice = sellState.value.toDoubleOrNull() ?: 0.0,
        halfWholesalePrice = halfWState.value.toDoubleOrNull() ?: 0.0,
        wholesalePrice = wholeState.value.toDoubleOrNull() ?: 0.0,
        quantity = qtyState.value.toDoubleOrNull() ?: 0.0,
        minStock = minQState.value.toDoubleOrNull() ?: 0.0, category = catState.value
    ))
}
