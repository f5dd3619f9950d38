package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * One filter chip per string option, shown selected when tp holds an equal string.
 */
class TpChipItems(
    private val items: List<String>,
    private val tp: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Plain string equality, so duplicate entries in items all show as selected together.
        val selected = tp.value == item
        // The click handler is kept across recompositions and rebuilt only on first use or when
        // item no longer equals the stored one.
        val onClick = remember(item) { { TpSelect(item, tp) } }
        // The label is a composable lambda of its own, so recomposing the chip does not rebuild
        // the label.
        FilterChip(selected, onClick, label = { TpChipLabel(item) })
    }
}

private fun TpSelect(item: String, tp: MutableState<String>) {
    tp.value = item
}

@Composable
private fun TpChipLabel(item: String) {
    Text(item)
}
