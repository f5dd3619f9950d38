/*
 * Draws one button per serial in items, for the cart line at lineIdx. A click hands the line
 * index, the shared cart, the chosen serial and serialPickStateDelegate to posSerialPickAction.
 * Each button shows the serial in monospace, beside a quantity label that always reads 1.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily

import com.fenlalor.storesystem.R
import com.fenlalor.storesystem.data.model.CartLine
import com.fenlalor.storesystem.data.model.ProductSerialItem
import com.fenlalor.storesystem.ui.theme.FenlalorColors

class PosSerialItem(
    private val items: List<ProductSerialItem>,
    private val lineIdx: Int,
    private val cart: SnapshotStateList<CartLine>,
    private val serialPickStateDelegate: MutableState<SerialPickState?>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // The click lambda is remembered per line index and serial, so a change to either gives a
        // fresh lambda bound to the new values.
        Button(
            onClick = remember(lineIdx, item) { posSerialPickAction(lineIdx, cart, item, serialPickStateDelegate) },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.cardBg, contentColor = FenlalorColors.textPrimary),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f gives the serial all the width the quantity label does not take, which
                // pushes that label to the right end.
                Text(item.serialNumber, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, fontFamily = FontFamily.Monospace)
                // Keeps the text before the first '(' and trims it. For example, "Quantity (pcs)"
                // becomes "Quantity". Without a '(' the whole string is kept. A serial is one piece.
                Text("${stringResource(R.string.product_quantity).substringBefore('(').trim()}: 1", style = MaterialTheme.typography.labelSmall, color = FenlalorColors.textMuted)
            }
        }
    }
}
