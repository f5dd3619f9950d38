package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.SaleDetailItem
import com.fenlalor.storesystem.data.model.SaleItem
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import kotlinx.coroutines.CoroutineScope

/**
 * Draws one clickable card per sale in a lazy list. A click is handled by SaleDetailsClick, which
 * gets the coroutine scope, the sale, the repository and the selectedSaleDetails state.
 */
internal class ReportsSaleItemContent(
    private val items: List<SaleItem>,
    private val coroutineScope: CoroutineScope,
    private val repository: StoreRepository,
    private val selectedSaleDetails: MutableState<Pair<SaleItem, List<SaleDetailItem>>?>
) {
    @Composable
    fun Content(itemScope: LazyItemScope, index: Int) {
        val s = items[index]
        FenlalorCard(
            modifier = Modifier.clickable(
                onClick = remember(coroutineScope, repository, s) {
                    SaleDetailsClick(coroutineScope, s, repository, selectedSaleDetails)::invoke
                }
            ),
            content = ReportsSaleItemBody(s)
        )
    }
}
