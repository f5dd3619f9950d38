/*
 * Draws a stock card with a rose border when stock is low and a cyan border otherwise, and passes
 * that flag to BranchStockCardContent.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.Composable
import com.fenlalor.storesystem.data.model.BranchStockItem
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import com.fenlalor.storesystem.ui.theme.FenlalorColors

@Composable
internal fun BranchStockCardItem(item: BranchStockItem) {
    // A minStock of zero or below disables the check; quantity 5 with minStock 5 counts as low.
    val low = item.minStock > 0.0 && item.quantity <= item.minStock
    FenlalorCard(
        borderColor = if (low) FenlalorColors.rose.copy(alpha = 0.5f) else FenlalorColors.cyan.copy(alpha = 0.35f)
    ) {
        BranchStockCardContent(item, low)
    }
}
