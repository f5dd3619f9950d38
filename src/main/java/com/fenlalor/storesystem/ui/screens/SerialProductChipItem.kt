/*
 * Draws one selectable product chip for a list index, with selection held in the shared prod state
 * and no amount state involved.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.fenlalor.storesystem.data.model.ProductItem

class SerialProductChipItem(
    private val items: List<ProductItem>,
    private val prod: MutableState<ProductItem?>
) {
    @Composable
    operator fun invoke(
        receiver: LazyItemScope,
        index: Int
    ) {
        val p = items[ index]
        // A chip is selected when its id matches prod's id, so with prod null none is; remember(p)
        // rebuilds the click handler only when p changes.
        FilterChip(selected = prod.value?.id == p.id, onClick = remember(p) { SupplyUsedScreen18_1_2_1_2_1_1(p, prod) }, label = { SupplyUsedScreen18_1_2_1_2_2(p) })
    }
}
