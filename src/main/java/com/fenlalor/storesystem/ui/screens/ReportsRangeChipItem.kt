/*
 * Draws one filter chip per (days, label) pair in a lazy list. The chip shows as selected when the
 * shared rangeDays state holds its day count.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

internal class ReportsRangeChipItem(
    private val items: List<Pair<Int, String>>,
    private val rangeDays: MutableIntState
) {
    @Composable
    fun Content(itemScope: LazyItemScope, index: Int) {
        // The index must be in range of items, or this throws.
        val (days, label) = items[index]
        FilterChip(
            selected = rangeDays.intValue == days,
            onClick = remember(days) { DashboardRangeSelect(days, rangeDays) },
            label = { DashboardRangeLabel(label, days, rangeDays)() }
        )
    }
}
