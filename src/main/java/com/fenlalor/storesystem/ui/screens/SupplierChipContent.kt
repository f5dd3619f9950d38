/*
 * Draws the lazy-list item at index i as a FilterChip for a SupplierItem, selected when
 * supDelegate holds a supplier with the same id.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.fenlalor.storesystem.data.model.SupplierItem

class SupplierChipContent(
    private val items: List<Any>,
    private val supDelegate: MutableState<SupplierItem?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int): Unit {
        // Every element of items must be a SupplierItem, or this cast throws.
        val item = items[i] as SupplierItem
        val item1 = supDelegate.value
        val z = item1 != null && item1.id == item.id
        // The handler is rebuilt only when item changes.
        val onClick = remember(item) { SupplierChipClickHandler(item, supDelegate) }
        FilterChip(
            selected = z,
            onClick = onClick,
            label = { SupplierChipLabel(item) },
        )
    }
}
