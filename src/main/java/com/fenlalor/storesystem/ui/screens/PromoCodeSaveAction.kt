/*
 * Runs togglePromo for one promo code on Dispatchers.IO and suspends the caller until it returns.
 * That toggle is the only work this action does.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.PromoCodeItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PromoCodeSaveAction(
    private val erp: StoreErpRepository,
    private val pr: PromoCodeItem,
) {
    suspend operator fun invoke() {
        withContext(Dispatchers.IO) {
            togglePromo(erp, pr)
        }
    }
}
