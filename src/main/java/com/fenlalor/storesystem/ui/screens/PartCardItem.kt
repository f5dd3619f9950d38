package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.ui.theme.FenlalorColors

/**
 * Selectable part row. It is highlighted when its id matches pickedPartDelegate, and a tap picks
 * it.
 */
class PartCardItem(
    private val items: List<ProductItem>,
    private val pickedPartDelegate: MutableState<ProductItem?>,
): @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = this.items[index]
        // Matches by id, not equality, so a different instance of the picked part still shows
        // selected.
        val selected = this.pickedPartDelegate.value?.id == item.id
        val bg = if (selected) {
            // A picked row gets a 20% gold fill and a full gold border. Other rows get the card
            // background and a subtle border.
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
        // Tapping a picked row sets it again, so this never clears the pick.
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
