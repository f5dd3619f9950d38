/*
 * Draws the lazy-list item at index i as a FilterChip for a ProductItem, shown selected when
 * prodDelegate holds a product with the same id.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.fenlalor.storesystem.data.model.ProductItem

class ProductChipContent(
    private val items: List<Any>,
    private val prodDelegate: MutableState<ProductItem?>,
    private val costStrDelegate: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int): Unit {
        val item = items[i] as ProductItem
        val item1 = prodDelegate.value
        // A null prodDelegate value leaves every chip unselected.
        val z = item1 != null && item1.id == item.id
        val onClick =
            remember(item) { ProductChipClickHandler(item, prodDelegate, costStrDelegate) }
        FilterChip(
            selected = z,
            onClick = onClick,
            label = { ProductChipLabel(item) },
        )
    }
}
