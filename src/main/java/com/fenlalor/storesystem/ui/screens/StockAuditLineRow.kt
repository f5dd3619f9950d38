/*
 * Renders one row of a stock audit list for a given index, showing the product name beside its
 * system and actual quantities, which turn amber when the two differ.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import com.fenlalor.storesystem.data.model.StockAuditLineItem
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.fmtQty

class StockAuditLineRow(private val items: List<StockAuditLineItem>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val item = items[index]
        // Actual minus system: actual 8.0 and system 10.0 give -2.0, so the row is amber.
        val d = item.actualQty - item.systemQty
        Row(modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top) {
            // Weight 1f gives the name all width the quantity text leaves.
            Text(item.productName, modifier = Modifier.weight(1f),
                color = FenlalorColors.textPrimary, fontSize = 12.5.sp)
            Text("دفتري ${fmtQty(item.systemQty)} ← فعلي ${fmtQty(item.actualQty)}",
                color = if (d == 0.0) FenlalorColors.textMuted else FenlalorColors.amber,
                fontSize = 11.5.sp)
        }
    }
}
