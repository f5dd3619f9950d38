/*
 * Draws one product entry of a lazy list. It reads items[i], works out an amount needed from the
 * item's stock fields, and puts ProductCard inside a rose-tinted FenlalorCard.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun PromoItemContent(itemScope: LazyItemScope, items: List<ProductItem>, i: Int, scope: CoroutineScope, core: StoreRepository, context: android.content.Context) {
    val item = items[i]
    // twice the minimum stock minus what is on hand, never below one
    val need = ((item.minStock * 2.0) - item.quantity).coerceAtLeast(1.0)
    FenlalorCard(
        containerColor = FenlalorColors.rose.copy(alpha = 0.45f),
    ) { ProductCard(scope, core, item, need, context) }
}
