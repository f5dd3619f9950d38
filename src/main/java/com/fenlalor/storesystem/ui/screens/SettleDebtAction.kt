/*
 * Implements () -> Unit so an instance can serve directly as an onClick handler. Each invoke
 * starts one coroutine in the given scope.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.DebtItem
import com.fenlalor.storesystem.data.model.DebtPaymentItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Loads the debt's payment history off the main thread, then sets it as the settle target. */
internal class SettleDebtAction(
    private val scope: CoroutineScope,
    private val debt: DebtItem,
    private val repository: StoreErpRepository,
    private val settleDebtTarget: androidx.compose.runtime.MutableState<Pair<DebtItem, List<DebtPaymentItem>>?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Only the repository read runs on Dispatchers.IO. The state write below runs back on
            // the scope's own dispatcher.
            val history = withContext(Dispatchers.IO) { repository.getDebtPayments(debt.id) }
            // If the scope is cancelled before the read returns, the target is never set.
            settleDebtTarget.value = debt to history
        }
    }
}
