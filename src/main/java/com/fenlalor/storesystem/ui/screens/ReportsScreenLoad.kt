/*
 * Refreshes the reports data in Compose state: the sale list filtered by the current search text,
 * then the financial breakdown for the current day range.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.FinancialBreakdown
import com.fenlalor.storesystem.data.model.SaleItem

import kotlinx.coroutines.CoroutineScope

internal class ReportsScreenLoad(
    private val core: StoreRepository,
    private val erp: StoreErpRepository,
    private val searchState: MutableState<String>,
    private val salesState: MutableState<List<SaleItem>>,
    private val rangeDaysState: MutableIntState,
    private val breakdownState: MutableState<FinancialBreakdown>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        salesState.value = core.getSales(searchState.value)
        // This runs only after the sales call returns, so if getSales throws, the breakdown keeps
        // its old value.
        breakdownState.value = erp.getFinancialBreakdown(rangeDaysState.intValue)
    }
}
