/*
 * Item content for a lazy transfer list: each entry gets a themed card whose border colour marks
 * its kind, and details that share one coroutine scope and repository.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.VodafoneTransferItem
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import kotlinx.coroutines.CoroutineScope

internal class TransferItemCard(
    private val items: List<VodafoneTransferItem>,
    private val scope: CoroutineScope,
    private val repo: StoreRepository,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // True when transType contains either Arabic word; any other text, empty included, gets
        // Emerald instead of Cyan.
        val isTransfer = item.transType.contains("تحويل") || item.transType.contains("إرسال")
        val accentColor = if (isTransfer) FenlalorColors.Cyan else FenlalorColors.Emerald

        // The border is the accent colour at 40% opacity.
        FenlalorCard(
            borderColor = accentColor.copy(alpha = 0.4f),
            content = {
                TransferItemDetails(scope, repo, item)
            }
        )
    }
}
