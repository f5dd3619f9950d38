/*
 * Renders one status filter chip in a lazy list, selected while the shared filter state equals its
 * label; tapping stores that label.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun LazyItemScope.FilterStatusItem(index: Int, items: List<String>, filterStatusState: MutableState<String>) {
    val s = items[index]
    val areEqual = filterStatusState.value == s
    // Keyed on s, so the click lambda is rebuilt only when this item's label changes.
    val onClick = remember(s) {
        { filterStatusState.value = s }
    }
    FilterChip(
        selected = areEqual,
        onClick = onClick,
        label = { Text(s) }
    )
}
