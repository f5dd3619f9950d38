/*
 * Reads the audit's current UI state and passes it to the repository in one blocking call; it does
 * no dispatching itself, so applyAndCloseStockAudit runs it on the IO dispatcher.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.ProductItem

fun createAndApplyStockAuditInBackground(
    repository: StoreErpRepository,
    counts: SnapshotStateMap<Long, Double>,
    itemsState: MutableState<List<ProductItem>>,
    applyNowState: MutableState<Boolean>,
    notesState: MutableState<String>
) {
    // The counts are copied with toMap, so later edits to the snapshot map do not reach the
    // repository.
    repository.createAndApplyStockAudit(
        counts.toMap(),
        itemsState.value,
        applyNowState.value,
        notesState.value
    )
}
