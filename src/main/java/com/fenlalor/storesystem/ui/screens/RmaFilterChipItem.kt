/*
 * Draws one filter chip for the string at index i, shown selected when it equals the shared filter
 * state.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun LazyItemScope.RmaFilterChipItem(
    items: List<String>,
    i: Int,
    filterStatus: MutableState<String>
) {
    val s = items[i]
    val sel = filterStatus.value == s
    // Keyed on s, so the click handler is rebuilt only when this chip's string changes.
    val onRmaFilterChipClick = remember(s) { RmaFilterClick(s, filterStatus) }
    FilterChip(
        selected = sel,
        onClick = onRmaFilterChipClick,
        label = { RmaFilterLabel(s) }
    )
}
