/*
 * Renders the commission entry at index as a card in a lazy list. The border is half-opacity gold
 * while remainingDue is above zero and subtle otherwise, so a due of 0 gets the subtle border.
 * payingItem passes through to CommissionItemContent.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.model.CommissionSummaryItem
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import com.fenlalor.storesystem.ui.theme.FenlalorColors

@Composable
internal fun LazyItemScope.CommissionItemRow(
    index: Int,
    items: List<CommissionSummaryItem>,
    payingItem: MutableState<CommissionSummaryItem?>,
) {
    // Throws if index is outside items.
    val item = items[index]
    FenlalorCard(
        borderColor = if (item.remainingDue > 0) FenlalorColors.gold.copy(alpha = 0.5f) else FenlalorColors.borderSubtle,
    ) {
        CommissionItemContent(item, payingItem)
    }
}
