/*
 * Turns a branch deletion into a plain () -> Unit callback for the UI.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.BranchItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DeleteBranchAction(
    private val scope: CoroutineScope,
    private val core: StoreRepository,
    private val branch: BranchItem
) : () -> Unit {
    override fun invoke() {
        // Returns at once without handing back the job. The deletion is cancelled along with
        // scope.
        scope.launch { DeleteBranchRecord(core, branch).run() }
    }
}
