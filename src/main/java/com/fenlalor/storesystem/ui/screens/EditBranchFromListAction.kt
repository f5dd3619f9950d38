/*
 * Has the same effect as EditBranchAction: invoking it overwrites editingBranch and replaces any
 * earlier selection.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.model.BranchItem

class EditBranchFromListAction(
    private val branch: BranchItem,
    private val editingBranch: MutableState<BranchItem?>
) : () -> Unit {
    override fun invoke() {
        editingBranch.value = branch
    }
}
