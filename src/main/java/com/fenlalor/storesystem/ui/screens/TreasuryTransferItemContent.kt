/*
 * Wraps the transfer at an index in a FenlalorCard with a cyan border at 0.4 alpha and hands the
 * card's body to TransferCardBody; an index outside items throws.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenlalor.storesystem.data.model.TreasuryTransferItem
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import com.fenlalor.storesystem.ui.theme.FenlalorColors

class TreasuryTransferItemContent(
    private val items: List<TreasuryTransferItem>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        FenlalorCard(borderColor = FenlalorColors.Cyan.copy(alpha = 0.4f)) {
            TransferCardBody(item)
        }
    }
}
