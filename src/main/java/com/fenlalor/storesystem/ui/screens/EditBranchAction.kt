/*
 * Callback that marks a branch as being edited by writing it into the shared editingBranch state.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.model.BranchItem

class EditBranchAction(
    private val branch: BranchItem,
    private val editingBranch: MutableState<BranchItem?>
) : () -> Unit {
    override fun invoke() {
        editingBranch.value = branch
    }
}
