/*
 * Renders one bundle row by casting items[index] to ProductBundleItem and showing
 * PromosAlertsBundleContent inside a FenlalorCard, handing it the scope, both repositories and the
 * caller's editingBundle state.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.EnterpriseStudiosRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.ProductBundleItem
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import kotlinx.coroutines.CoroutineScope

class PromosAlerts7ItemLambda(
  private val items: List<Any?>,
  private val coroutineScope: CoroutineScope,
  private val studio: EnterpriseStudiosRepository,
  private val core: StoreRepository,
  private val editingBundle: MutableState<ProductBundleItem?>,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // Throws ClassCastException if this index holds anything other than a ProductBundleItem.
    val item = items[index] as ProductBundleItem
    // Active bundles get an emerald border at 45% alpha, and inactive ones get the subtle border
    // colour.
    FenlalorCard(
      borderColor = if (item.isActive) FenlalorColors.emerald.copy(alpha = 0.45f) else FenlalorColors.borderSubtle,
    ) {
      // The MutableState holder itself is passed rather than its value, so the bundle content can
      // read and replace the same ProductBundleItem? that the caller holds.
      PromosAlertsBundleContent(item, coroutineScope, studio, core, editingBundle)
    }
  }
}
