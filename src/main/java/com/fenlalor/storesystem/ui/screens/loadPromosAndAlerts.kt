/*
 * Fills three UI states in turn: products from getProducts with an empty string and true, the
 * promo codes from erp, and the product bundles from studio.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.EnterpriseStudiosRepository
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.ProductBundleItem
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.data.model.PromoCodeItem

suspend fun loadPromosAndAlerts(
    core: StoreRepository,
    erp: StoreErpRepository,
    studio: EnterpriseStudiosRepository,
    lowItems: MutableState<List<ProductItem>>,
    promos: MutableState<List<PromoCodeItem>>,
    bundles: MutableState<List<ProductBundleItem>>
) {
    // Runs on the caller's dispatcher, not on IO. If this call throws, none of the three states is
    // updated.
    lowItems.value = core.getProducts("", true)
    promos.value = erp.promoCodes
    bundles.value = studio.productBundles
}
