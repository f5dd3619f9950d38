/*
 * Returns a callback that loads a sale's detail lines on the IO dispatcher, then publishes the
 * sale and its lines as one Compose state value.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState

import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.SaleDetailItem
import com.fenlalor.storesystem.data.model.SaleItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** عند المعاينة: جلب تفاصيل الفاتورة في الخلفية ثم تعيينها مع الفاتورة للمعاينة. */
internal fun EtaPreviewLoader(
    scope: CoroutineScope,
    sale: SaleItem,
    core: StoreRepository,
    etaPreview: MutableState<Pair<SaleItem, List<SaleDetailItem>>?>,
): () -> Unit = {
    scope.launch {
        val details = withContext(Dispatchers.IO) { core.getSaleDetails(sale.id) }
        // This is set after withContext returns, on the scope's own dispatcher, so the pair
        // appears only once its details are loaded.
        etaPreview.value = sale to details
    }
}
