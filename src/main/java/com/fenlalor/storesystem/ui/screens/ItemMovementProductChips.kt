/*
 * Draws one product as a lazy-list filter chip, marked selected when its id matches the shared
 * selected product.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.fenlalor.storesystem.data.model.ProductItem

internal class ItemMovementProductChips(
    private val items: List<ProductItem>,
    private val selectedProductDelegate: MutableState<ProductItem?>,
) {

    @Composable
    operator fun invoke(p1: LazyItemScope, p2: Int) {
        val item = items[p2]

        // Reading the state here subscribes this chip to selection changes, so it recomposes when
        // another product is picked.
        val selectedProduct by selectedProductDelegate
        // With nothing selected the comparison is false, so no chip shows as selected.
        val selected = selectedProduct?.id == item.id

        FilterChip(
            selected = selected,
            // Click handler is recreated only when the chip's product changes
            onClick = remember(item) { ItemMovementSelectClick(item, selectedProductDelegate) },
            label = ItemMovementChipLabel(item)
        )
    }
}
