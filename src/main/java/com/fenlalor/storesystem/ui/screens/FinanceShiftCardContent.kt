/*
 * Shows one shift as a card and wires its print button to a Z-report print job.
 * FinanceShiftCardContent stacks a header row over a line that splits the shift's sales by payment
 * field. The header row holds the shift id and end time, the total sales, and the print button. A
 * click calls a ShiftCardIconAction that is remembered for the current repository, shift and
 * context. That action builds the report HTML from the stored company_name setting and the shift,
 * then sends it to Android's print manager.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.ShiftItem
import com.fenlalor.storesystem.print.ReceiptPrinter
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.fmtMoney

// Content of a closed shift's card: header row with total and action button, then the payment breakdown.
@Composable
internal fun ColumnScope.FinanceShiftCardContent(
    item: ShiftItem,
    repository: StoreErpRepository,
    context: Context,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The header label is the shift id and end time joined by a bullet, after a fixed
            // prefix.
            val text = ("وردية #"
                    + item.id
                    + " • "
                    + item.endTime)
            // weight(1f) gives this text all leftover width, so the total and the 30dp button keep
            // their natural size at the row's far end.
            Text(
                text = text,
                modifier = Modifier.weight(1.0f),
                color = FenlalorColors.Cyan,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = ("إجمالي: "
                        + fmtMoney(item.totalSales)),
                color = FenlalorColors.Emerald,
                fontWeight = FontWeight.ExtraBold
            )
            // Keying remember on all three inputs rebuilds the click handler only when one of them
            // changes, not on every recomposition.
            val shiftCardAction = remember(repository, item, context) {
                ShiftCardIconAction(repository, item, context)
            }
            IconButton(
                onClick = shiftCardAction,
                modifier = Modifier.size(30.dp),
                content = ComposableSingletonsFinanceScreenKt.printZReportIcon
            )
        }
        // Each label sits before its own amount, in the order cashSales, vodafoneSales, visaSales,
        // creditSales, and every amount is formatted with fmtMoney.
        Text(
            text = ("كاش: "
                    + fmtMoney(item.cashSales)
                    + " • محافظ: "
                    + fmtMoney(item.vodafoneSales)
                    + " • فيزا: "
                    + fmtMoney(item.visaSales)
                    + " • آجل: "
                    + fmtMoney(item.creditSales)),
            color = FenlalorColors.TextMuted,
            fontSize = 11.sp
        )
    }
}

/** Prints the shift's Z-report under the shop name saved in the settings. */
internal class ShiftCardIconAction(
    private val repository: StoreErpRepository,
    private val item: ShiftItem,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // The company name is read again and the HTML is rebuilt on every press, so a changed
        // setting shows up on the next print.
        val html = ReceiptPrinter.buildZReportHtml(repository.getSetting("company_name"), item)
        // The print job name carries the shift id; for example, shift 12 becomes Z-Report_12.
        ReceiptPrinter.printViaAndroidPrintManager(context, "Z-Report_${item.id}", html)
    }
}
