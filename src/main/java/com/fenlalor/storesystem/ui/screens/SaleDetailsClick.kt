/*
 * Handles a click on a sale by launching a coroutine in the given scope that fetches the sale's
 * detail lines and stores the sale paired with them.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState

import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.SaleDetailItem
import com.fenlalor.storesystem.data.model.SaleItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SaleDetailsClick(
    private val scope: CoroutineScope,
    private val s: SaleItem,
    private val core: StoreRepository,
    private val selectedSaleDetailsState: MutableState<Pair<SaleItem, List<SaleDetailItem>>?>,
) {
    operator fun invoke() {
        scope.launch {
            // Sale details are loaded off the main thread
            selectedSaleDetailsState.value = s to withContext(Dispatchers.IO) { core.getSaleDetails(s.id) }
        }
    }
}
