/*
 * Refreshes four caller-owned Compose states from two repositories in one call. Branches, branch
 * stock and stock transfers come from the studio repository, and products come from the core
 * repository.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.EnterpriseStudiosRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.BranchItem
import com.fenlalor.storesystem.data.model.BranchStockItem
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.data.model.StockTransferItem

class BranchesLoader(
    private val studio: EnterpriseStudiosRepository,
    private val core: StoreRepository,
    private val branches: MutableState<List<BranchItem>>,
    private val branchStock: MutableState<List<BranchStockItem>>,
    private val transfers: MutableState<List<StockTransferItem>>,
    private val products: MutableState<List<ProductItem>>
) {
    /**
     * Every call runs on the caller's thread, since load() does no dispatcher switch. Each
     * assignment replaces the whole list and merges nothing with the earlier contents.
     */
    fun load() {
        branches.value = studio.getBranches()
        branchStock.value = studio.getBranchStock()
        transfers.value = studio.getStockTransfers()
        products.value = core.getProducts()
    }
}
