/*
 * Loads one stock audit's detail without blocking the caller: invoking an instance launches a
 * coroutine in the given scope that runs InventoryAuditLoader, which later fills auditDetail.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.StockAuditItem
import com.fenlalor.storesystem.data.model.StockAuditLineItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class InventoryAuditLaunch(
    private val scope: CoroutineScope,
    private val au: StockAuditItem,
    private val erp: StoreErpRepository,
    private val auditDetail: MutableState<Pair<StockAuditItem, List<StockAuditLineItem>>?>
) {
    operator fun invoke() {
        // Returns at once; if the scope is cancelled before loading finishes, auditDetail keeps
        // its previous value.
        scope.launch {
            InventoryAuditLoader(au, erp, auditDetail)(scope)
        }
    }
}
