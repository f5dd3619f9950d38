/*
 * Draws one branch as a clickable card, gold-bordered when b.isMain and subtly bordered otherwise.
 * The card body comes from BranchCardContent, which gets the same editingBranch state and
 * repository. The click handler comes from EditBranchAction.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.BranchItem
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun BranchCardItem(
    b: BranchItem,
    editingBranch: MutableState<BranchItem?>,
    coroutineScope: CoroutineScope,
    repository: StoreRepository
) {
    // remember(b) keeps the same click handler across recompositions and rebuilds it only when b
    // changes.
    val onEdit = remember(b) { EditBranchAction(b, editingBranch) }
    FenlalorCard(
        modifier = Modifier.clickable(onClick = onEdit),
        borderColor = if (b.isMain) FenlalorColors.gold.copy(alpha = 0.55f) else FenlalorColors.borderSubtle
    ) {
        BranchCardContent(b, coroutineScope, repository, editingBranch)
    }
}
