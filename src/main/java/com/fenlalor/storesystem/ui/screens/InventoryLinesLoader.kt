/*
 * Asks the repository for the line items of one audit, looked up by that audit's id, and returns
 * them as a list.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.StockAuditItem
import com.fenlalor.storesystem.data.model.StockAuditLineItem
import kotlinx.coroutines.CoroutineScope

class InventoryLinesLoader(private val erp: StoreErpRepository, private val au: StockAuditItem) {
    suspend operator fun invoke(scope: CoroutineScope): List<StockAuditLineItem> = erp.getAuditLines(au.id)
}
