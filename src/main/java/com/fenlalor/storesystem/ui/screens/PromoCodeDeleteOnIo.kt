/*
 * Runs the soft delete of one promo code on Dispatchers.IO. The calling coroutine suspends until
 * PromoCodeDeleteRecord returns, which keeps the repository call off the caller's dispatcher.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.PromoCodeItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PromoCodeDeleteOnIo(
    private val core: StoreRepository,
    private val pr: PromoCodeItem,
) {
    suspend operator fun invoke() {
        withContext(Dispatchers.IO) {
            PromoCodeDeleteRecord(core, pr).invoke()
        }
    }
}
