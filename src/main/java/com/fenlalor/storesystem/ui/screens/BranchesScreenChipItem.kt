/*
 * Renders a filter chip for the branch at a lazy list index; clicking it writes that branch into
 * the shared target-branch state.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.fenlalor.storesystem.data.model.BranchItem

/** One chip per branch; picking it makes that branch the target branch. */
internal class BranchesScreenChipItem(
    private val items: List<BranchItem>,
    private val toB: MutableState<BranchItem?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        val branch = items[idx]
        // Branches are compared by id, not by whole-object equality.
        val sel = branch.id == toB.value?.id
        // Remembered per branch so recomposition reuses the same click lambda.
        val onPick = remember(branch) {
            {
                toB.value = branch
            }
        }
        FilterChip(
            selected = sel,
            onClick = onPick,
            label = { BranchChipLabel(branch) }
        )
    }
}
