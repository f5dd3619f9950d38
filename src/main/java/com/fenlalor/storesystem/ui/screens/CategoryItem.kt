/*
 * Draws one category chip in a lazy list by looking up the category at the given index and
 * comparing it with the shared selected-category state. The chip is a clickable pill-shaped
 * Surface that is gold when selected and card-coloured with a subtle border otherwise. Its click
 * action is given the same MutableState, so reading that state here lets the chip recompose when
 * the selection changes.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.fenlalor.storesystem.ui.theme.FenlalorColors

internal class CategoryItem(
    private val items: List<String>,
    private val selectedCategory: MutableState<String>,
    private val isLight: Boolean
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val cat = items[index]
        // This compares strings by value, so if the list holds the same name twice, both chips
        // show as selected.
        val isSelected = selectedCategory.value == cat
        // Keyed on cat so the action is rebuilt only when this slot shows a different category.
        val onClick = remember(cat) { CategoryClickAction(cat, selectedCategory) }
        // The Int argument is a percentage, and 50 rounds each end into a full semicircle.
        val modifier = RoundedCornerShape(50)

        Surface(
            onClick = onClick,
            shape = modifier,
            color = if (!isSelected) {
                FenlalorColors.cardBg
            } else {
                FenlalorColors.gold
            },
            border = if (!isSelected) {
                BorderStroke(1.dp, FenlalorColors.borderSubtle)
            } else {
                BorderStroke(1.dp, FenlalorColors.gold)
            },
            content = { CategoryLabel(cat, isSelected, isLight) }
        )
    }
}
