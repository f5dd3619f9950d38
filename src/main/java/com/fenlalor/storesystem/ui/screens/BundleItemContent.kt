/*
 * Draws one product bundle as a row with its name, a savings pill when there are savings, the item
 * description and its regular and bundle prices, followed by three controls. The active switch and
 * the delete button launch suspend repository calls in the caller's scope. The switch goes through
 * studio and delete goes through core. Edit makes no repository call and only writes the bundle
 * into the shared editingBundle state for whatever observes it.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlalor.storesystem.data.local.EnterpriseStudiosRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.ProductBundleItem
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.StatusPill
import com.fenlalor.storesystem.ui.theme.fmtMoney
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun BundleItemContent(b: ProductBundleItem, scope: CoroutineScope, studio: EnterpriseStudiosRepository, core: StoreRepository, editingBundle: MutableState<ProductBundleItem?>) {
    Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(b.bundleName, color = FenlalorColors.TextPrimary, fontWeight = FontWeight.ExtraBold, fontSize = 14.sp)
                // The pill appears only when savings is strictly above zero, so a zero or negative
                // value shows nothing.
                if (b.savings > 0.0) StatusPill("وفر ${fmtMoney(b.savings)}", FenlalorColors.Emerald)
            }
            // ifBlank swaps in a fixed label when the description is empty or whitespace only.
            Text(b.itemsDesc.ifBlank { "مكونات الباقة" }, color = FenlalorColors.Cyan, fontSize = 11.5.sp)
            Text("السعر العادي: ${fmtMoney(b.regularPrice)} ← سعر الباقة: ${fmtMoney(b.bundlePrice)}", color = FenlalorColors.Gold, fontWeight = FontWeight.Bold, fontSize = 12.sp)
        }
        // The switch position comes only from b.isActive, so it moves only after recomposition
        // with an updated item.
        Switch(checked = b.isActive, onCheckedChange = { scope.launch { studio.toggleProductBundleActive(b) } })
        IconButton(onClick = {
            editingBundle.value = b
        }) { Icon(Icons.Default.Edit, null, tint = FenlalorColors.Cyan) }
        // Delete runs at once with no confirmation step.
        IconButton(onClick = { scope.launch { core.deleteProductBundle(b) } }) { Icon(Icons.Default.Delete, null, tint = FenlalorColors.Crimson) }
    }
}
