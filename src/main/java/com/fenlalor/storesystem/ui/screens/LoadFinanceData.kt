/*
 * Refreshes five Compose state holders for the finance views by reading safe transactions,
 * expenses, closings, shifts and the dashboard summary from two repositories. The reads run one
 * after another, so observers see each value change separately.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.DailyClosingItem
import com.fenlalor.storesystem.data.model.DashboardSummary
import com.fenlalor.storesystem.data.model.ExpenseItem
import com.fenlalor.storesystem.data.model.SafeTransactionItem
import com.fenlalor.storesystem.data.model.ShiftItem

internal class LoadFinanceData(
    private val repo: StoreRepository,
    private val erp: StoreErpRepository,
    private val safeList: MutableState<List<SafeTransactionItem>>,
    private val expenses: MutableState<List<ExpenseItem>>,
    private val closings: MutableState<List<DailyClosingItem>>,
    private val shifts: MutableState<List<ShiftItem>>,
    private val summary: MutableState<DashboardSummary>
) {
    /**
     * No dispatcher switch happens here, unlike the save and clear helpers, so this runs on the
     * caller's context.
     */
    suspend fun run() {
        safeList.value   = repo.getSafeTransactions()
        expenses.value   = repo.getExpenses()
        closings.value   = erp.getDailyClosings()
        shifts.value     = erp.getShifts()
        summary.value    = repo.getDashboardSummary()
    }
}
