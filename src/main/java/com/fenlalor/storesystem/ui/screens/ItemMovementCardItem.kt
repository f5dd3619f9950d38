/*
 * Draws one movement row as a lazy-list card, picking an accent colour from the row's type string
 * and passing it to both the card border and the content.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenlalor.storesystem.data.model.ItemMovementRow
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import com.fenlalor.storesystem.ui.theme.FenlalorColors

internal class ItemMovementCardItem(private val items: List<ItemMovementRow>) {

    @Composable
    operator fun invoke(p1: LazyItemScope, p2: Int) {
        // p2 must be a valid index into items, and the LazyItemScope argument is not used.
        val item = items[p2]
        // Accent colour depends on the movement type
        val color = when (item.type) {
            "هالك" -> FenlalorColors.rose
            "مبيعات" -> FenlalorColors.cyan
            "مشتريات" -> FenlalorColors.emerald
            "مرتجع" -> FenlalorColors.violet
            else -> FenlalorColors.amber
        }

        FenlalorCard(
            borderColor = color.copy(alpha = 0.40f),
        ) {
            ItemMovementCardContent(item, color)
        }
    }
}
