/*
 * Renders a filter chip for the product at a lazy list index; clicking it stores that product in
 * the shared picked-product state, and chips that read that state then recompose.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.fenlalor.storesystem.data.model.ProductItem

/** One chip per product; picking it makes that product the selected one. */
internal class BranchesScreenProductChipItem(
    private val items: List<ProductItem>,
    private val pickedProd: MutableState<ProductItem?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        val prod = items[idx]
        // Products are compared by id, not by whole-object equality.
        val sel = prod.id == pickedProd.value?.id
        // Remembered per product so the click lambda is reused across recompositions.
        val onPick = remember(prod) {
            {
                pickedProd.value = prod
            }
        }
        FilterChip(selected = sel, onClick = onPick, label = { productChipLabel(prod) })
    }
}
