/*
 * Draws one selectable sale chip for a list index; every chip shares the origSale and amtStr
 * state, and its click handler receives both.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.fenlalor.storesystem.data.model.SaleItem

class ReturnSaleChipItem(
    private val items: List<SaleItem>,
    private val origSale: MutableState<SaleItem?>,
    private val amtStr: MutableState<String>
) {
    @Composable
    operator fun invoke(
        receiver: LazyItemScope,
        index: Int
    ) {
        val s = items[ index]
        // Selection compares ids, so an equal-id SaleItem still shows as selected; remember(s)
        // keeps the built click handler across recompositions until s changes.
        FilterChip(selected = origSale.value?.id == s.id, onClick = remember(s) { SupplyUsedScreen22_1_1_1_2_1_1(s, origSale, amtStr) }, label = { SupplyUsedScreen22_1_1_1_2_2(s) })
    }
}
