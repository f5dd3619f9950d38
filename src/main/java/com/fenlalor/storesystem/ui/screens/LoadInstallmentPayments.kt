/*
 * Loads one installment plan's payments on the IO dispatcher and publishes them, paired with that
 * plan, into shared state.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.InstallmentItem
import com.fenlalor.storesystem.data.model.InstallmentPaymentItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadInstallmentPayments(
    ins: InstallmentItem,
    erp: StoreErpRepository,
    paymentsForPlan: MutableState<Pair<InstallmentItem, List<InstallmentPaymentItem>>?>
) {
    val list = withContext(Dispatchers.IO) { erp.getInstallmentPayments(ins.id) }
    // Storing the plan with its list tells readers which plan these payments belong to.
    paymentsForPlan.value = ins to list
}
