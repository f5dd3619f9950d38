/*
 * A click handler that records one installment payment, then reloads the plan's payments and
 * publishes the plan with that list. Both repository calls run on IO in one coroutine, so the
 * reload starts only after the write returns.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState

import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.InstallmentItem
import com.fenlalor.storesystem.data.model.InstallmentPaymentItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Records a payment for [plan] then reloads its payment history off the main thread. */
internal class PlanPaymentsLauncher(
    private val scope: CoroutineScope,
    private val plan: InstallmentItem,
    private val erp: StoreErpRepository,
    private val pay: InstallmentPaymentItem,
    private val paymentsForPlan: MutableState<Pair<InstallmentItem, List<InstallmentPaymentItem>>?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // If this throws, the coroutine ends before the reload and paymentsForPlan keeps its
            // old value.
            withContext(Dispatchers.IO) { erp.collectInstallmentPayment(pay) }
            val list = withContext(Dispatchers.IO) { erp.getInstallmentPayments(plan.id) }
            // The pair replaces any earlier plan and list as a whole.
            paymentsForPlan.value = plan to list
        }
    }
}
