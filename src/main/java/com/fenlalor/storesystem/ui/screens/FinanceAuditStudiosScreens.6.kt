/*
 * Shows the tax breakdown of a sale in the ETA invoice preview and runs the preview's print and
 * share actions, plus the save and send actions for WhatsApp templates. Every function reads its
 * settings from MutableState holders owned by the calling screen. The print and share actions pass
 * the same sale and details to ReceiptPrinter, then set selectedInvoice to null to close the
 * preview. Sending a template clears sendingTemplate only once the WhatsApp link has been
 * launched.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlalor.storesystem.data.model.SaleDetailItem
import com.fenlalor.storesystem.data.model.SaleItem
import com.fenlalor.storesystem.data.model.WhatsappTemplateItem
import com.fenlalor.storesystem.print.ReceiptPrinter
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.fmtMoney
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Tax breakdown of a sale as shown in the ETA invoice preview. */
@Composable
internal fun EtaTaxSummary(netBeforeTax: Double, vatAmount: Double, sale: SaleItem, taxReg: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // A blank tax registration shows a placeholder label instead of an empty value.
        Text("رقم التسجيل الضريبي: " + taxReg.value.ifBlank { "غير محدد" }, color = FenlalorColors.cyan, fontSize = 12.sp)
        Text("الصافي قبل الضريبة: " + netBeforeTax.fmtMoney(), color = FenlalorColors.textPrimary, fontSize = 13.sp)
        Text("ضريبة القيمة المضافة (14%): " + vatAmount.fmtMoney(), color = FenlalorColors.amber, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        // The total comes straight from sale.total rather than from adding the two figures above,
        // so those figures come from the caller.
        Text("الإجمالي شامل الضريبة: " + sale.total.fmtMoney(), color = FenlalorColors.emerald, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
    }
}

/** Prints the ETA tax invoice of a sale and closes the invoice preview. */
internal fun printEtaTaxInvoice(
    sale: SaleItem,
    details: List<SaleDetailItem>,
    context: Context,
    companyName: MutableState<String>,
    taxReg: MutableState<String>,
    branchCode: MutableState<String>,
    selectedInvoice: MutableState<Pair<SaleItem, List<SaleDetailItem>>?>
) {
    val html = ReceiptPrinter.buildEtaTaxInvoiceHtml(companyName.value, taxReg.value, branchCode.value, sale, details)
    // The print job name is built from the sale id, for example id 42 gives "ETA_INV_42".
    ReceiptPrinter.printViaAndroidPrintManager(context, "ETA_INV_" + sale.id, html)
    selectedInvoice.value = null
}

/** Shares the ETA JSON document of a sale and closes the invoice preview. */
internal fun shareEtaJsonDocument(
    sale: SaleItem,
    details: List<SaleDetailItem>,
    context: Context,
    taxReg: MutableState<String>,
    companyName: MutableState<String>,
    branchCode: MutableState<String>,
    selectedInvoice: MutableState<Pair<SaleItem, List<SaleDetailItem>>?>
) {
    // This builder takes the tax registration before the company name, which is the reverse of the
    // HTML builder's order.
    val json = ReceiptPrinter.buildEtaJsonDocument(taxReg.value, companyName.value, branchCode.value, sale, details)
    val intent = Intent(Intent.ACTION_SEND)
    intent.type = "application/json"
    intent.putExtra(Intent.EXTRA_SUBJECT, "ETA_INV_" + sale.id + ".json")
    // The JSON goes out as plain text in EXTRA_TEXT, and the subject carries the file-style name.
    intent.putExtra(Intent.EXTRA_TEXT, json)
    context.startActivity(Intent.createChooser(intent, "مشاركة ملف ETA JSON v1.0"))
    selectedInvoice.value = null
}

/** Saves a WhatsApp template only when both its name and its text are filled in. */
internal fun saveWhatsappTemplate(
    scope: CoroutineScope,
    templateName: MutableState<String>,
    templateText: MutableState<String>,
    onSave: suspend () -> Unit
) {
    if (templateName.value.isNotBlank() && templateText.value.isNotBlank()) {
        // Saving runs in a coroutine, so this function returns before onSave finishes.
        scope.launch { onSave() }
    }
}

/** Opens a WhatsApp chat with the entered phone number and the given message. */
internal fun openWhatsappChat(
    context: Context,
    phone: MutableState<String>,
    message: String,
    sendingTemplate: MutableState<WhatsappTemplateItem?>
) {
    // Spaces, dashes and a leading "+" are dropped, so "+20 100-123" becomes "20100123".
    val digits = phone.value.filter { it.isDigit() }
    if (digits.isBlank()) {
        Toast.makeText(context, "أدخل رقم الهاتف أولاً", Toast.LENGTH_SHORT).show()
        return
    }
    // Local numbers starting with 0 get the country code prefix "2"
    val fullNumber = if (digits.startsWith("0")) "2$digits" else digits
    // If startActivity throws, a toast is shown instead, and sendingTemplate keeps its value so
    // the dialog stays open.
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + fullNumber + "?text=" + URLEncoder.encode(message, "UTF-8")))
        )
        sendingTemplate.value = null
    }.onFailure {
        Toast.makeText(context, "تعذر فتح واتساب", Toast.LENGTH_SHORT).show()
    }
}
