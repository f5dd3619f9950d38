/*
 * Draws one product card per index of items, coloured by stock level: rose when out of stock,
 * amber when low, emerald otherwise. The card shows the name, the price for the tier held in
 * priceTierDelegate, and the quantity. A click hands the product, the shared cart and the tier
 * state to posProductClickAction. Screen readers get the whole row as one element, described by
 * name and price.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.fenlalor.storesystem.R
import com.fenlalor.storesystem.data.model.CartLine
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import com.fenlalor.storesystem.ui.theme.fmtMoney
import com.fenlalor.storesystem.ui.theme.fmtQty

/** Per-index content for the product grid. */
class PosProductItem(
    private val items: List<ProductItem>,
    private val cart: SnapshotStateList<CartLine>,
    private val priceTierDelegate: MutableState<String>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        val isOutOfStock = item.quantity <= 0
        // Low stock needs a positive quantity and a positive minStock, so a minStock of 0 turns
        // the warning off. For example, quantity 3 with minStock 5 is low (amber), and quantity 3
        // with minStock 0 stays emerald. Quantity 0 is out of stock whatever minStock is.
        val isLowStock = !isOutOfStock && item.minStock > 0 && item.quantity <= item.minStock
        val baseColor = when {
            isOutOfStock -> FenlalorColors.rose
            isLowStock -> FenlalorColors.amber
            else -> FenlalorColors.emerald
        }
        // The click lambda is keyed only on item, so a new item object rebuilds it. An
        // out-of-stock or low-stock card gets a border in its stock colour at 45% alpha.
        FenlalorCard(
            modifier = Modifier.fillMaxWidth().clickable(onClick = remember(item) { posProductClickAction(item, cart, priceTierDelegate) }),
            borderColor = if (isOutOfStock || isLowStock) baseColor.copy(alpha = 0.45f) else FenlalorColors.borderSubtle,
        ) {
            Row(Modifier.fillMaxWidth().semantics(mergeDescendants = true) {
                contentDescription = "${item.name}, ${fmtMoney(item.priceForTier(priceTierDelegate.value))}"
            }) {
                // A 5 dp coloured strip down the left edge, clipped with rounded left corners.
                Box(Modifier.width(5.dp).height(80.dp).clip(RoundedCornerShape(topStart = 12.dp, bottomStart = 12.dp)).background(baseColor))
                Column(Modifier.weight(1f).padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(item.name, style = MaterialTheme.typography.bodyLarge, color = FenlalorColors.textPrimary, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(fmtMoney(item.priceForTier(priceTierDelegate.value)), style = MaterialTheme.typography.titleMedium, color = FenlalorColors.goldLight, fontWeight = FontWeight.Bold)
                    // For an out-of-stock item, the localized out-of-stock text and a dash go
                    // before the formatted quantity, all drawn in the stock colour.
                    val quantityLabel = fmtQty(item.quantity)
                    Text(
                        text = if (isOutOfStock) "${stringResource(R.string.out_of_stock)} — $quantityLabel" else quantityLabel,
                        style = MaterialTheme.typography.labelSmall,
                        color = baseColor,
                    )
                }
            }
        }
    }
}
