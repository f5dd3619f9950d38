/*
 * Soft-deletes one promo code by passing the promo_codes table name and the item's id to the
 * repository.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.PromoCodeItem

internal class PromoCodeDeleteRecord(
    private val core: StoreRepository,
    private val pr: PromoCodeItem,
) {
    operator fun invoke() = core.deleteRecordSoft("promo_codes", pr.id)
}
