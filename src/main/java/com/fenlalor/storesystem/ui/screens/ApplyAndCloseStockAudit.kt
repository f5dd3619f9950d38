/*
 * Saves a stock audit on the IO dispatcher, then, back on the caller's context, hides the
 * new-audit dialog and shows a short confirmation toast.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.ProductItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun applyAndCloseStockAudit(
    context: Context,
    repository: StoreErpRepository,
    counts: SnapshotStateMap<Long, Double>,
    itemsState: MutableState<List<ProductItem>>,
    applyNowState: MutableState<Boolean>,
    notesState: MutableState<String>,
    showNewAuditState: MutableState<Boolean>
) {
    // withContext suspends until the repository call returns, so the dialog closes only after the
    // save has finished; if the save throws, neither later step runs.
    withContext(Dispatchers.IO) {
        createAndApplyStockAuditInBackground(repository, counts, itemsState, applyNowState, notesState)
    }
    showNewAuditState.value = false
    // Runs after withContext has returned to the caller's dispatcher, which is where the Toast is
    // shown.
    Toast.makeText(context, "تم حفظ ومزامنة الجرد ✓", Toast.LENGTH_SHORT).show()
}
