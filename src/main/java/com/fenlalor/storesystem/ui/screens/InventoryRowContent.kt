package com.fenlalor.storesystem.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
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
 * One accessory row: name and details on the left, then delete, edit and history buttons. The
 * ColumnScope receiver means it can only be called inside a Column.
 */
@Composable private fun ColumnScope.InventoryRowContent(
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
        // weight(1f) gives this column the width left after the three fixed-size icon buttons, so
        // a long name shrinks the text instead of pushing the buttons out.
        Column(Modifier.weight(1f)) {
            Text(acc.accessoryName, fontWeight = FontWeight.Bold, fontSize = 14.sp, color = FenlalorColors.textPrimary)
            // A blank or whitespace-only category falls back to a fixed label.
            Text(
                "${acc.category.ifBlank { "إكسسوار" }} • شراء: ${fmtMoney(acc.buyPrice)} • بيع: ${fmtMoney(acc.sellPrice)} • كمية: ${fmtQty(acc.quantity)}",
                fontSize = 11.5.sp, color = FenlalorColors.textMuted
            )
        }
        // remember reuses the same click lambda across recompositions and rebuilds it only when
        // one of these keys changes.
        IconButton(onClick = remember(
            scope,
            erp,
            acc,
            context
        ) { InventoryRowRemoveAction(scope, context, acc, erp) }) {
            Icon(Icons.Default.Delete, null, tint = FenlalorColors.red)
        }
        IconButton(onClick = remember(
            acc
        ) { InventoryRowEditAction(acc, editingAcc) }) {
            Icon(Icons.Default.Edit, null, tint = FenlalorColors.orange)
        }
        IconButton(onClick = remember(
            scope,
            repo,
            acc
        ) { InventoryRowAuditAction(scope, repo, acc) }) {
            Icon(Icons.Default.History, null, tint = FenlalorColors.blue)
        }
    }
}
