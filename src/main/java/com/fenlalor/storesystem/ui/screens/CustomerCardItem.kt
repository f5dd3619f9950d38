/*
 * Draws one customer row of a lazy list by casting the item at the given index to CustomerItem and
 * showing it in a clickable card. The card's body is CustomerRowContent, which receives the scope,
 * repository, context and statement state unchanged. The click action is built from the customer
 * and editingCustState.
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
import com.fenlalor.storesystem.data.model.CustomerStatementData
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import kotlinx.coroutines.CoroutineScope

internal class CustomerCardItem(
  private val items: List<Any>,
  private val editingCustState: MutableState<CustomerItem?>,
  private val coroutineScope: CoroutineScope,
  private val erp: StoreErpRepository,
  private val context: Context,
  private val statementTargetState: MutableState<CustomerStatementData?>
) {
  /**
   * The LazyItemScope parameter is unused; only index selects which item is drawn.
   */
  @Composable
  operator fun invoke(
    p1: LazyItemScope,
    index: Int,
  ) {
    // Throws ClassCastException if the item is not a CustomerItem, so the list passed in must hold
    // only customers.
    val c = (items[index] as CustomerItem)
    // Tapping a customer card opens it for editing
    val onClickCust = remember(c) { EditCustomerAction(c, editingCustState) }
    // Keying remember on c rebuilds the click action only when the row's customer changes.
    FenlalorCard(modifier = Modifier.clickable(onClick = onClickCust)) {
      CustomerRowContent(c, coroutineScope, erp, context, statementTargetState)
    }
  }
}
