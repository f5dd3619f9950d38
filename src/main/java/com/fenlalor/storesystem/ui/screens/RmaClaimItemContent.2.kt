package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.RmaClaimItem
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import com.fenlalor.storesystem.ui.theme.FenlalorColors

/**
 * Renders one RMA claim as a clickable card whose border is tinted by the claim status.
 */
class RmaClaimItemContent(
    private val items: List<RmaClaimItem>,
    private val editingClaimState: MutableState<RmaClaimItem?>,
    private val context: android.content.Context,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val repository: StoreRepository,
    private val resolveClaimState: MutableState<RmaClaimItem?>
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(itemScope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        // index must be within items; an out-of-range index throws, so the lazy list's item count
        // must come from this same list.
        val item = items[index]
        val status = item.status
        
        // Any status not listed here falls back to amber
        val statusColor = when (status) {
            "مرسل للتوكيل" -> FenlalorColors.cyan
            "تم الاستبدال" -> FenlalorColors.emerald
            "مرفوض" -> FenlalorColors.rose
            "مغلق" -> FenlalorColors.emerald
            else -> FenlalorColors.amber
        }
        
        // Keyed on item so the click lambda is reused across recompositions and is rebuilt only
        // when this row's claim changes, so it never edits a stale claim.
        val onClick = remember(item) {
            {
                editingClaimState.value = item
            }
        }
        
        // The border uses the status colour at 45% alpha, while the card content gets it at full
        // strength.
        FenlalorCard(
            modifier = Modifier.clickable(onClick = onClick),
            borderColor = statusColor.copy(alpha = 0.45f),
            content = {
                RmaClaimCardContent(
                    item = item,
                    context = context,
                    coroutineScope = coroutineScope,
                    repository = repository,
                    resolveClaimState = resolveClaimState,
                    statusColor = statusColor
                )
            }
        )
    }
}
