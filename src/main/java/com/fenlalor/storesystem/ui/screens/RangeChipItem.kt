/*
 * Draws the range filter chip at index, selected while rangeDays holds its day value; clicking it
 * stores that value.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.RangeChipItem(
    index: Int,
    items: List<Pair<Int, String>>,
    rangeDays: MutableIntState,
) {
    val (v, lbl) = items[index]
    // remember(v) keeps one click lambda per day value across recompositions.
    FilterChip(selected = rangeDays.intValue == v, onClick = remember(v) { { rangeDays.intValue = v } }, label = { Text(lbl) })
}
