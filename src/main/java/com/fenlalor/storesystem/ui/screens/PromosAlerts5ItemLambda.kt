/*
 * Renders one promo-code row by casting items[index] to PromoCodeItem and showing
 * PromosAlertsCardContent inside a FenlalorCard, passing the coroutine scope and both repositories
 * through unchanged.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.PromoCodeItem
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import kotlinx.coroutines.CoroutineScope

class PromosAlerts5ItemLambda(
  private val items: List<Any?>,
  private val coroutineScope: CoroutineScope,
  private val erp: StoreErpRepository,
  private val core: StoreRepository,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // Throws ClassCastException if this index holds anything other than a PromoCodeItem.
    val item = items[index] as PromoCodeItem
    // Active promos get a gold border at 45% alpha, and inactive ones get the subtle border
    // colour.
    FenlalorCard(
      borderColor = if (item.isActive) FenlalorColors.gold.copy(alpha = 0.45f) else FenlalorColors.borderSubtle,
    ) {
      PromosAlertsCardContent(item, coroutineScope, erp, core)
    }
  }
}
