/*
 * Fetches an audit's line items on the IO dispatcher, then publishes the audit paired with those
 * lines as one Compose state value for the UI to read.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.StockAuditItem
import com.fenlalor.storesystem.data.model.StockAuditLineItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class InventoryAuditLoader(
    private val au: StockAuditItem,
    private val erp: StoreErpRepository,
    private val auditDetail: MutableState<Pair<StockAuditItem, List<StockAuditLineItem>>?>
) {
    // Loads the audit's lines off the main thread, then shows the audit with them.
    suspend operator fun invoke(scope: CoroutineScope) {
        // withContext suspends until the fetch on the IO pool returns; a thrown error propagates
        // out and skips the assignment below.
        val lines = withContext(Dispatchers.IO) {
            InventoryLinesLoader(erp, au)(scope)
        }
        // Written after the fetch, back on the caller's context, so readers get the audit and its
        // lines together.
        auditDetail.value = au to lines
    }
}
