/*
 * Draws one lazy-list row of an inventory count, taking the product at index i from items and its
 * counted value from the shared countsInlined map keyed by product id. Because the map is a
 * SnapshotStateMap, changes written to it cause rows that read it to recompose. The minus and plus
 * buttons get actions built from the map, the item and the current count.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.fmtQty

/**
 * One inventory-count row: book quantity, difference to the counted value,
 * and buttons to adjust the counted value.
 */
class InventoryItemContent(private val items: List<com.fenlalor.storesystem.data.model.ProductItem>, private val countsInlined: SnapshotStateMap<Long, Double>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        // With no entry for this id, the book quantity counts as the counted value, so a product
        // with book 12.0 shows 12.0 and a difference of zero.
        val counted = countsInlined[item.id] ?: item.quantity
        // The difference is counted minus book, so counting 10.0 against book 12.0 gives -2.0 and
        // counting 13.0 gives 1.0.
        val diff = counted - item.quantity
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.weight(1f)
            ) {
                Text(text = item.name, color = FenlalorColors.textPrimary, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                // A plus sign is added only when diff is above zero, and the line is muted for a
                // zero diff and amber otherwise.
                Text(
                    text = "دفتري: ${fmtQty(item.quantity)} • فرق: ${if (diff > 0) "+" else ""}${fmtQty(diff)}",
                    color = if (diff == 0.0) FenlalorColors.textMuted else FenlalorColors.amber,
                    fontSize = 11.sp
                )
            }
            // Keyed on item and counted, so a new action that holds the current count is built
            // only when one of them changes.
            IconButton(
                onClick = remember(item, counted) { DecrementCountAction(countsInlined, item, counted) },
                modifier = Modifier
            ) {
                Icon(Icons.Filled.Remove, null, tint = FenlalorColors.red)
            }
            Text(
                text = fmtQty(counted),
                color = FenlalorColors.goldSoft,
                fontWeight = FontWeight.Bold
            )
            IconButton(
                onClick = remember(item, counted) { IncrementCountAction(countsInlined, item, counted) },
                modifier = Modifier
            ) {
                Icon(Icons.Filled.Add, null, tint = FenlalorColors.green)
            }
        }
    }
}
