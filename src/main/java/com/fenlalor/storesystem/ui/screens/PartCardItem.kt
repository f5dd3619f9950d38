/*
 * Draws one pickable spare part per list index as a rounded card, highlighted in gold when it is
 * the part held in the shared picked state. Tapping a card stores its part there, so on the next
 * recomposition it becomes the only highlighted card. The card's content shows the part's name,
 * barcode and stock quantity.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.fmtQty

class PartCardItem(
    private val items: List<ProductItem>,
    private val pickedPartDelegate: MutableState<ProductItem?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = this.items[index]
        // Parts are matched by id, not by equality, so a changed copy of the picked part still
        // shows as selected; with nothing picked, no card is selected.
        val selected = this.pickedPartDelegate.value?.id == item.id
        val bg = if (selected) {
            FenlalorColors.gold.copy(alpha = 0.20f)
        } else {
            FenlalorColors.cardBg
        }
        val shape = RoundedCornerShape(10.dp)
        val strokeWidth = 1.dp
        val border = BorderStroke(
            strokeWidth,
            if (selected) FenlalorColors.gold else FenlalorColors.borderSubtle
        )
        val modifier = Modifier.fillMaxWidth()
        // Remembered per item; tapping the picked part again just stores it again, so a card never
        // clears the pick.
        val pickPartClick = remember(item) { { pickedPartDelegate.value = item } }
        val onClick = pickPartClick
        val color = bg
        val border2 = border
        Surface(
            onClick = onClick,
            modifier = modifier,
            shape = shape,
            color = color,
            border = border2,
        ) {
            PartCardContent(selected, item)
        }
    }
}

// Part row: name and barcode, with the stock on hand at the end.
@Composable
private fun PartCardContent(selected: Boolean, item: ProductItem) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A selected part's name is bold gold; the barcode follows a bullet only when it has
        // non-space characters, so a blank barcode leaves just the name.
        Text(
            if (item.barcode.isNotBlank()) "${item.name} • ${item.barcode}" else item.name,
            color = if (selected) FenlalorColors.gold else FenlalorColors.textPrimary,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            fontSize = 12.5.sp,
            modifier = Modifier.weight(1f)
        )
        // The name takes the remaining width through weight(1f), so this quantity label keeps its
        // own width at the row's end.
        Text("متاح: ${fmtQty(item.quantity)}", color = FenlalorColors.textMuted, fontSize = 11.sp)
    }
}
