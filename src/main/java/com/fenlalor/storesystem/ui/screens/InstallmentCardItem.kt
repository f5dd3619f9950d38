/*
 * Draws one installment plan of a lazy list by casting the item at the index to InstallmentItem
 * and working out the amount still owed. The card is not clickable here; the plan, the remaining
 * amount, the scope, the repository and paymentsForPlanState all go to DebtPlanCardContent.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.InstallmentItem
import com.fenlalor.storesystem.data.model.InstallmentPaymentItem
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import kotlinx.coroutines.CoroutineScope

internal class InstallmentCardItem(
  private val items: List<Any>,
  private val coroutineScope: CoroutineScope,
  private val erp: StoreErpRepository,
  private val paymentsForPlanState: MutableState<Pair<InstallmentItem, List<InstallmentPaymentItem>>?>
) {
  @Composable
  operator fun invoke(
    p1: LazyItemScope,
    index: Int,
  ) {
    val p = items[index] as InstallmentItem
    // Amount still due after the down payment and installments paid, never below zero
    val remaining = (p.total - p.downPayment - p.paidTotal).coerceAtLeast(0.0)
    // The border depends only on the status literal, not on remaining, so a plan with nothing left
    // to pay stays gold until its status changes.
    FenlalorCard(borderColor = if (p.status == "مغلق") FenlalorColors.emerald.copy(alpha = .4f) else FenlalorColors.gold.copy(alpha = .4f)) {
      DebtPlanCardContent(p, remaining, coroutineScope, erp, paymentsForPlanState)
    }
  }
}
