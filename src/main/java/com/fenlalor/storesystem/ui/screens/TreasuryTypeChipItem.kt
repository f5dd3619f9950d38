package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * One filter chip per string option, shown selected when selectedType holds an equal string.
 */
class TreasuryTypeChipItem(
    private val items: List<String>,
    private val selectedType: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Plain string equality, so duplicate entries in items all show as selected together.
        val selected = selectedType.value == item
        // The click handler is kept across recompositions and rebuilt only on first use or when
        // item no longer equals the stored one.
        val onClick = remember(item) { { TreasuryTypeChipSelect(item, selectedType) } }
        // The label is a composable lambda of its own, so recomposing the chip does not rebuild
        // the label.
        FilterChip(selected, onClick, label = { TreasuryTypeChipLabel(item) })
    }
}

private fun TreasuryTypeChipSelect(item: String, selectedType: MutableState<String>) {
    selectedType.value = item
}

@Composable
private fun TreasuryTypeChipLabel(item: String) {
    Text(item)
}
