/*
 * Renders one installment plan as a card with the customer name, a coloured status pill, a money
 * summary, an optional guarantor line and a button that loads the plan's payments. The caller
 * supplies the remaining balance, so the card shows whatever amount was derived elsewhere. The
 * button hands the shared paymentsForPlan state to loadInstallmentPayments, and this card never
 * reads that state itself.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.InstallmentItem
import com.fenlalor.storesystem.data.model.InstallmentPaymentItem
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.StatusPill
import com.fenlalor.storesystem.ui.theme.fmtMoney

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun DebtPlanCardContent(
    item: InstallmentItem,
    remaining: Double,
    scope: CoroutineScope,
    repository: StoreErpRepository,
    paymentsForPlan: MutableState<Pair<InstallmentItem, List<InstallmentPaymentItem>>?>
) {
    Column(modifier = Modifier.padding(12.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(item.customerName, color = FenlalorColors.textPrimary, fontWeight = FontWeight.Bold)
            // Only the one literal status value gets emerald, and every other status, including
            // unexpected ones, falls back to gold.
            StatusPill(item.status, if (item.status == "مغلق") FenlalorColors.emerald else FenlalorColors.gold)
        }
        Text(
            "الإجمالي: ${fmtMoney(item.total)} • مقدم: ${fmtMoney(item.downPayment)} • المتبقي: ${fmtMoney(remaining)}",
            color = FenlalorColors.textMuted,
            fontSize = 11.5.sp
        )
        // The line is skipped when the name is blank, even if a phone exists. A name with a blank
        // phone still prints empty parentheses.
        if (item.guarantorName.isNotBlank()) {
            Text(
                "الضامن: ${item.guarantorName} (${item.guarantorPhone})",
                color = FenlalorColors.cyan,
                fontSize = 11.sp
            )
        }
        TextButton(
            onClick = {
                scope.launch {
                    // This runs on the caller's scope, so the load's lifetime follows that scope
                    // rather than this card's composition.
                    loadInstallmentPayments(item, repository, paymentsForPlan)
                }
            }
        ) {
            Text("عرض الأقساط والتحصيل (${item.numInstallments} شهر)", color = FenlalorColors.cyan)
        }
    }
}
