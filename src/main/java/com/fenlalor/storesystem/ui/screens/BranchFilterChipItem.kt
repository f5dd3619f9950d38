/*
 * Shows one branch as a filter chip, selected when fromB holds a branch with a matching id;
 * BranchChipClick supplies the cached click handler.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.fenlalor.storesystem.data.model.BranchItem

@Composable
internal fun BranchFilterChipItem(
    bb: BranchItem,
    fromB: MutableState<BranchItem?>
) {
    // A null fromB leaves every chip unselected.
    val selected = fromB.value?.id == bb.id
    val onFilter = remember(bb) { BranchChipClick(bb, fromB) }
    FilterChip(
        selected = selected,
        onClick = onFilter,
        label = { BranchChipLabel(bb) }
    )
}
