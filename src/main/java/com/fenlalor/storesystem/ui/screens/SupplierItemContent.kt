/*
 * Renders one supplier row of a lazy list by taking the item at the given index and wrapping it in
 * a clickable card. A tap goes to supplierItemClick with the editing state, and the card body gets
 * the pay-target state.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.fenlalor.storesystem.data.model.SupplierItem
import com.fenlalor.storesystem.ui.theme.FenlalorCard

internal class SupplierItemContent(
    private val items: List<SupplierItem>,
    private val editingSupplierState: MutableState<SupplierItem?>,
    private val paySupplierTargetState: MutableState<SupplierItem?>
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * Held as a field so every invoke reuses one lambda; neither MutableState is read here, only
     * passed on.
     */
    private val cardContent: @Composable (SupplierItem) -> Unit = { item ->
        FenlalorCard(
            modifier = Modifier.clickable(onClick = { supplierItemClick(item, editingSupplierState) }),
            content = { supplierItemCardContent(item, paySupplierTargetState) }
        )
    }

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ): Unit {
        // Index must lie in 0 until items.size, or get throws.
        val item = items.get(index)
        cardContent(item)
    }
}
