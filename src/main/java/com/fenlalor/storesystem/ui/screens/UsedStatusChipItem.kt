/*
 * Draws one filter chip per status string, all sharing usedFilter as the current choice passed to
 * the click handler.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class UsedStatusChipItem(
    private val items: List<String>,
    private val usedFilter: MutableState<String?>
) {
    @Composable
    operator fun invoke(
        receiver: LazyItemScope,
        index: Int
    ) {
        val f = items[ index]
        // Selection uses string equality, so a null usedFilter leaves every chip unselected;
        // remember(f) rebuilds the handler only when f changes.
        FilterChip(selected = usedFilter.value == f, onClick = remember(f) { SupplyUsedScreen2_2_1_1_1_1(f, usedFilter) }, label = { SupplyUsedScreen2_2_1_1_2(f) })
    }
}
