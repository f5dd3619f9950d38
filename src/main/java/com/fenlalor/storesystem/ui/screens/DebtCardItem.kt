/*
 * Draws one debt row of a lazy list by casting the item at the index to DebtItem and working out
 * its outstanding amount. That amount picks the card's border colour and is passed to
 * DebtRowContent along with the customers state. The card's click action is built from the scope,
 * the debt, the repository and settleDebtTargetState.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.CustomerItem
import com.fenlalor.storesystem.data.model.DebtItem
import com.fenlalor.storesystem.data.model.DebtPaymentItem
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import kotlinx.coroutines.CoroutineScope

internal class DebtCardItem(
  private val items: List<Any>,
  private val coroutineScope: CoroutineScope,
  private val erp: StoreErpRepository,
  private val settleDebtTargetState: MutableState<Pair<DebtItem, List<DebtPaymentItem>>?>,
  private val context: Context,
  private val customersState: MutableState<List<CustomerItem>>
) {
  @Composable
  operator fun invoke(
    p1: LazyItemScope,
    index: Int,
  ) {
    // Throws ClassCastException unless every item in the list is a DebtItem.
    val d = items[index] as DebtItem
    // Outstanding amount, never below zero
		val debtAmount = (d.amount - d.paid).coerceAtLeast(0.0)
    // Tapping a debt loads its payment history and opens the settle dialog; nothing is paid yet.
    val debtAction = remember(coroutineScope, erp, d) { SettleDebtAction(coroutineScope, d, erp, settleDebtTargetState) }
    // Settled debts get an emerald border, open ones amber
    FenlalorCard(modifier = Modifier.clickable(onClick = debtAction), borderColor = if (debtAmount <= 0.0) FenlalorColors.emerald.copy(alpha = 0.4f) else FenlalorColors.amber.copy(alpha = 0.5f)) {
      DebtRowContent(debtAmount, d, context, customersState)
    }
  }
}
