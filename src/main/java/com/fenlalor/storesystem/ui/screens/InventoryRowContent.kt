/*
 * Draws one inventory entry for a computer accessory and wires its three action buttons. Each
 * click handler is an object built from the row's data and cached with remember, so recomposition
 * reuses it until one of its keys changes. The handlers do the move, edit and delete work with the
 * scope, repositories and state they are given.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.ComputerAccessoryItem
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.fmtMoney
import com.fenlalor.storesystem.ui.theme.fmtQty
import kotlinx.coroutines.CoroutineScope

/**
 * One accessory row: name and details on the left, then move-to-stock, edit and delete buttons. The
 * ColumnScope receiver means it can only be called inside a Column.
 */
@Composable internal fun ColumnScope.InventoryRowContent(
    acc: ComputerAccessoryItem,
    repo: StoreRepository,
    erp: StoreErpRepository,
    context: Context,
    scope: CoroutineScope,
    editingAcc: MutableState<ComputerAccessoryItem?>
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all the width the three buttons leave, which pushes the
        // buttons to the row's end.
        Column(Modifier.weight(1f)) {
            Text(acc.accessoryName, fontWeight = FontWeight.Bold, fontSize = 14.sp, color = FenlalorColors.textPrimary)
            // A blank category falls back to a fixed label; prices go through fmtMoney and
            // quantity through fmtQty, joined by bullet separators.
            Text(
                "${acc.category.ifBlank { "إكسسوار" }} • شراء: ${fmtMoney(acc.buyPrice)} • بيع: ${fmtMoney(acc.sellPrice)} • كمية: ${fmtQty(acc.quantity)}",
                fontSize = 11.5.sp, color = FenlalorColors.textMuted
            )
        }
        // Keyed on every value the transfer handler captures, so a different accessory,
        // repository, scope or context produces a fresh handler instead of one holding stale data.
        IconButton(onClick = remember(
            scope,
            erp,
            acc,
            context
        ) { TransferAccessoryClick(scope, context, acc, erp) }, content = moveIcon)
        // Rebuilt only when the accessory changes; the handler receives this accessory together
        // with the editingAcc state holder.
        IconButton(onClick = remember(
            acc
        ) { SetEditingAccessory(acc, editingAcc) }, content = editIconInList)
        // Same caching as the other buttons; this handler is given repo rather than erp, so
        // deletion runs through StoreRepository.
        IconButton(onClick = remember(
            scope,
            repo,
            acc
        ) { DeleteAccessoryClick(scope, repo, acc) }, content = deleteIconInList)
    }
}
