/*
 * Renders one category row of a lazy list as a filter chip bound to a shared MutableState, so a
 * tap selects that category for every row.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class PosScreenCategoryItemContent(
    private val items: List<String>,
    private val selectedCategory: MutableState<String>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items, or this lookup throws.
        val category = items[index]
        FilterChip(
            selected = selectedCategory.value == category,
            onClick = { selectedCategory.value = category },
            label = { Text(category) },
        )
    }
}
