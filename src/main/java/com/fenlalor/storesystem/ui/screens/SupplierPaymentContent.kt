/*
 * Draws the supplier payment at a given position of items as an FenlalorCard whose inner content
 * comes from SupplierPaymentCardBody.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenlalor.storesystem.data.model.SupplierPaymentItem
import com.fenlalor.storesystem.ui.theme.FenlalorCard

class SupplierPaymentContent(
    private val items: List<SupplierPaymentItem>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, index: Int) {
    // index must lie within items, or this lookup throws before anything is drawn.
    val item = items[index]
        FenlalorCard { SupplierPaymentCardBody(item) }
    }
}
