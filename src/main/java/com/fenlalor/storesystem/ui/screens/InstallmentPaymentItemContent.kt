/*
 * Draws one row of a lazy list of installment payments for a single plan. The class holds the
 * payment list, a coroutine scope, the repository, the plan and a shared mutable state, and its
 * invoke extension on LazyItemScope is called once per index to draw that payment. Each row shows
 * the due date, the formatted amount and the status, coloured by whether the payment counts as
 * settled. Unsettled rows also get a button whose click handler is a PlanPaymentsLauncher built
 * from the same values and that payment.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.InstallmentItem
import com.fenlalor.storesystem.data.model.InstallmentPaymentItem
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.fmtMoney

import kotlinx.coroutines.CoroutineScope

internal class InstallmentPaymentItemContent(
    private val items: List<InstallmentPaymentItem>,
    private val scope: CoroutineScope,
    private val erp: StoreErpRepository,
    private val plan: InstallmentItem,
    private val paymentsForPlanDelegate: MutableState<Pair<InstallmentItem, List<InstallmentPaymentItem>>?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or this throws IndexOutOfBoundsException.
        val p = items[index]
        // Treat the payment as settled when the paid amount is within a cent of the due amount
        val paid = p.paidAmount >= p.amount - 0.01
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column {
                Text("استحقاق ${p.dueDate}", fontWeight = FontWeight.Bold, color = FenlalorColors.textPrimary, fontSize = 13.sp)
                // For example, with amount 100.0 and paidAmount 99.995, the check is 99.995 >=
                // 99.99, so the line is emerald; at 99.98 it stays amber.
                Text("${fmtMoney(p.amount)} • ${p.status}", color = if (paid) FenlalorColors.emerald else FenlalorColors.amber, fontSize = 11.5.sp)
            }
            if (!paid) {
                // The launcher is keyed on scope, erp, p and plan, so it is built again only when
                // one of those changes between recompositions.
                val onPayClick = remember(scope, erp, p, plan) { PlanPaymentsLauncher(scope, plan, erp, p, paymentsForPlanDelegate) }
                Button(onClick = onPayClick, colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.emerald, contentColor = Color(0xFF04140D))) {
                    collectLabel()
                }
            }
        }
    }
}
