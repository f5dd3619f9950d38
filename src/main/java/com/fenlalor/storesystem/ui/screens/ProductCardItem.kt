package com.fenlalor.storesystem.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import kotlinx.coroutines.CoroutineScope

/**
 * Renders the product card for items[i]; i must be a valid index into items.
 */
class ProductCardItem
 (private val items: List<ProductItem>, private val erp: StoreErpRepository, private val context: Context, private val scope: CoroutineScope, private val repo: StoreRepository, private val editingProd: MutableState<ProductItem?>) {
 @Composable
 operator fun invoke(scopel: LazyItemScope, i: Int) {
  val p = items[i]
  // A minStock of 0 or less turns the warning off, and a quantity equal to minStock already counts
  // as low.
  val isLow = p.minStock > 0 && p.quantity <= p.minStock
  // Profit margin over the buy price, in percent
  val margin = if (p.buyPrice > 0 && p.sellPrice > 0) (((p.sellPrice - p.buyPrice) / p.buyPrice) * 100.0).toInt() else 0
  // Margin example: buy 80 and sell 100 give 25, shown as "+25%". toInt drops the fraction, so
  // 12.9 shows as 12. A sell price below cost gives a negative value, and a zero price on either
  // side gives 0; the card shows only a positive margin.
  FenlalorCard(borderColor = if (isLow) FenlalorColors.rose.copy(alpha = 0.6f) else FenlalorColors.borderSubtle) { InventoryCardContent(erp, p, context, scope, repo, isLow, margin, editingProd) }
 }
}
