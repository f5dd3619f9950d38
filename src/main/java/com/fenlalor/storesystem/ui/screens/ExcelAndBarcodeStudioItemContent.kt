/*
 * Renders one product's card in the print list from its index, reading that product's queued count
 * from the shared print queue, which is keyed by product id. A queued count above zero gives the
 * card a gold border, and the same queue is passed into the row content.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import com.fenlalor.storesystem.ui.theme.FenlalorColors

/** محتوى بطاقة عنصر في قائمة الطباعة. */
internal class ExcelAndBarcodeStudioItemContent(
    private val items: List<ProductItem>,
    private val printQueue: SnapshotStateMap<Long, Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or this throws.
        val item = items[index]
        // A product absent from the queue counts as 0, so it keeps the subtle border.
        val qty = printQueue[item.id] ?: 0
        FenlalorCard(
            borderColor = if (qty > 0) FenlalorColors.gold else FenlalorColors.borderSubtle,
        ) {
            ProductRowContent(qty, item, printQueue)
        }
    }
}
