/*
 * Draws the lazy-list chip for the treasury at an index and marks it selected when toT holds a
 * treasury with the same id, so an equal id counts even on a different instance. Tapping stores
 * that treasury in toT, and every chip reading toT then recomposes, moving the selection.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.fenlalor.storesystem.data.model.TreasuryItem

class ToTreasuryChipItem(
    private val items: List<TreasuryItem>,
    private val toT: MutableState<TreasuryItem?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val selected = toT.value?.id == item.id
        // The click lambda is remembered per item, so recompositions reuse it until the chip's
        // treasury changes.
        val onClick = remember(item) { { ToTreasuryChipSelect(item, toT) } }
        // The label is a composable lambda of its own, so recomposing the chip does not rebuild
        // the label.
        FilterChip(selected, onClick, label = { ToTreasuryChipLabel(item) })
    }
}

private fun ToTreasuryChipSelect(item: TreasuryItem, toT: MutableState<TreasuryItem?>) {
    toT.value = item
}

@Composable
private fun ToTreasuryChipLabel(item: TreasuryItem) {
    Text(item.name)
}
