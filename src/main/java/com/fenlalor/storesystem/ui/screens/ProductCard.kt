/*
 * Renders one product as a row, with its name and a line of stock figures on the left and a button
 * on the right labelled with the suggested quantity. Pressing the button launches a coroutine in
 * the caller's scope, runs saveProductQuantity on the IO dispatcher and, only after that returns,
 * shows a short toast. Being an extension on ColumnScope, it can only be placed inside a Column.
 * The caller supplies needQty, the scope and the context.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.fmtQty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Low-stock product row: shows availability and a button that tops up the suggested quantity
@Composable
internal fun ColumnScope.ProductCard(
    scope: CoroutineScope,
    repository: StoreRepository,
    item: ProductItem,
    needQty: Double,
    context: Context
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ){
        // weight(1f) gives the text column all the remaining width, so the button keeps its
        // natural size at the right edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ){
            Text(item.name, color = FenlalorColors.textPrimary, fontWeight = FontWeight.Bold)
            // All three figures are formatted with fmtQty, and a literal plus sign is put before
            // the suggested amount.
            Text(
                text = "المتاح: ${fmtQty(item.quantity)} • حد الطلب: ${fmtQty(item.minStock)} • مقترح شراء: +${fmtQty(needQty)}",
                color = FenlalorColors.amber,
                fontSize = 11.5.sp,
            )
        }

        Button(
            onClick = {
                scope.launch {
                    // withContext suspends until the save finishes, so the toast appears only
                    // afterwards. If the save throws, the toast is skipped and the exception goes
                    // to the scope.
                    withContext(Dispatchers.IO) { saveProductQuantity(repository, item, needQty) }
                    Toast.makeText(context, "تم تزويد رصيد ${item.name} (+${fmtQty(needQty)}) ✓", Toast.LENGTH_SHORT).show()
                }
            },
            colors = ButtonDefaults.buttonColors(
                containerColor = FenlalorColors.emerald,
                contentColor   = Color(0xFF03170E)
            ),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp)
        ) { Text("+${fmtQty(needQty)}", fontWeight = FontWeight.Bold, fontSize = 12.sp) }
    }
}
