/*
 * Soft-deletes one branch through the core repository on the IO dispatcher.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.BranchItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeleteBranchRecord(
    private val core: StoreRepository,
    private val branch: BranchItem
) {
    suspend fun run() {
        // withContext suspends run() until the repository call finishes, keeping the call off the
        // caller's thread.
        withContext(Dispatchers.IO) {
            core.deleteRecordSoft("branches", branch.id)
        }
    }
}
