/*
 * Draws one product's inventory card inside a caller's column. The left side stacks text lines,
 * and the right side holds print, edit and delete buttons. The left side shows the name and margin
 * pill, a price and stock line, optional wholesale tiers, and barcode and category details. The
 * caller supplies the isLow and margin values, the shared editingProd state and the coroutine
 * scope. The card only reads the item, except for two buttons: delete calls the repository, and
 * edit writes to editingProd.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Print
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.print.ReceiptPrinter
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.StatusPill
import com.fenlalor.storesystem.ui.theme.fmtMoney
import com.fenlalor.storesystem.ui.theme.fmtQty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ColumnScope.InventoryCardContent(
    erp: StoreErpRepository,
    item: ProductItem,
    context: Context,
    scope: CoroutineScope,
    repo: StoreRepository,
    isLow: Boolean,
    margin: Int,
    editingProd: MutableState<ProductItem?>
) {
    // The text column takes weight 1f, so it absorbs the leftover width, and the three icon
    // buttons keep their natural size at the right edge.
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                        Text(item.name, color = FenlalorColors.textPrimary, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                                        // The pill appears only for a positive margin: 25 renders
                                        // "+25%", while 0 or a negative value shows no pill.
                                        if(margin > 0) StatusPill("+$margin%", FenlalorColors.emerald)
                                    }
                                    // The warning suffix is appended only when isLow is true, and
                                    // the same flag switches the line to amber below.
                                    val priceText = "شراء: ${fmtMoney(item.buyPrice)} • قطاعي: ${fmtMoney(item.sellPrice)} • رصيد: ${fmtQty(item.quantity)}${if(isLow) " ⚠ نقص" else ""}"
                                    Text(priceText, fontSize = 11.5.sp, color = if(isLow) FenlalorColors.amber else FenlalorColors.textMuted)

                                    // Each tier is shown only when its price is above zero, and
                                    // listOfNotNull drops the missing one. With only
                                    // wholesalePrice set, the line holds just that entry, with no
                                    // stray separator.
                                    if(item.halfWholesalePrice > 0 || item.wholesalePrice > 0) {
                                        Text(
                                            listOfNotNull(
                                                if(item.halfWholesalePrice > 0) "نص جملة: ${fmtMoney(item.halfWholesalePrice)}" else null,
                                                if(item.wholesalePrice > 0) "جملة: ${fmtMoney(item.wholesalePrice)}" else null
                                            ).joinToString(" • "),
                                            fontSize = 11.sp,
                                            color = FenlalorColors.gold
                                        )
                                    }

                                    // Blank values are skipped, and when both are blank no Text is
                                    // emitted at all. The category is shown bare, without a prefix
                                    // label, unlike the barcode.
                                    if(item.barcode.isNotBlank() || item.category.isNotBlank()) {
                                        val extra = listOfNotNull(
                                            item.barcode.takeIf { it.isNotBlank() }?.let { "باركود: $it" },
                                            item.category.takeIf { it.isNotBlank() }
                                        ).joinToString(" • ")
                                        Text(extra, fontSize = 11.sp, color = FenlalorColors.cyan)
                                    }
                                }

                                // The label goes to the Android print service, under the shop name
                                // of the "company_name" setting.
                                IconButton(onClick = { ReceiptPrinter.printViaAndroidPrintManager(context, "Fenlalor_Label_${item.id}", ReceiptPrinter.buildBarcodeLabelHtml(erp.getSetting("company_name"), item.name, item.barcode, item.sellPrice)) }) { Icon(Icons.Rounded.Print, "Label", tint = FenlalorColors.blue) }
                                // Editing only stores the item in the shared state, so whatever
                                // observes editingProd decides how the editor opens.
                                IconButton(onClick = {
                                    editingProd.value = item
                                }) { Icon(Icons.Rounded.Edit, "Edit", tint = FenlalorColors.emerald) }
                                // Deletion runs in the caller's scope, so it is tied to that
                                // scope's lifetime rather than to this card.
                                IconButton(onClick = {
                                    scope.launch {
                                        repo.deleteProduct(item.id)
                                        // The toast appears only after deleteProduct returns. If
                                        // it throws, the rest of the coroutine is skipped and no
                                        // toast is shown.
                                        Toast.makeText(context, "تم حذف ${item.name}", Toast.LENGTH_SHORT).show()
                                    }
                                }) { Icon(Icons.Rounded.Delete, "Delete", tint = FenlalorColors.red) }
                            }
}
