/*
 * Renders one repair-ticket card and carries out the actions behind its buttons.
 * MaintenanceItemCard lays out the ticket's text rows and then a strip of icon buttons. The
 * photos, spare-parts and status buttons only store the tapped item in a MutableState the caller
 * owns, so the caller opens the matching dialog. The other buttons act at once through the private
 * helpers below: dialing, a WhatsApp notice, printing the intake receipt and creating a sales
 * invoice. The photo count is cached per ticket and is re-read only when the caller bumps
 * photosRefreshTick.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlalor.storesystem.data.local.RepairPhotosManager
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.CartLine
import com.fenlalor.storesystem.data.model.MaintenanceItem
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.print.ReceiptPrinter
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.fmtMoney
import java.net.URLEncoder

// محتوى بطاقة سجل الصيانة داخل FenlalorCard
@Composable
internal fun ColumnScope.MaintenanceItemCard(
    item: MaintenanceItem,
    kind: String,
    context: Context,
    repository: StoreErpRepository,
    photosRefreshTick: MutableIntState,
    photosTicket: MutableState<MaintenanceItem?>,
    tab: MutableIntState,
    openSparePartsTicket: MutableState<MaintenanceItem?>,
    repairsStatusPickItem: MutableState<MaintenanceItem?>,
    accent: Color
) {
    Column(Modifier.padding(12.dp)) {
        // ── الصف العلوي: الجهاز والعميل + التكلفة ─────────
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the device and customer text the leftover width, so the cost on the
            // right always keeps its own space however long the names are.
            Text(
                "${item.deviceModel} — ${item.customerName}",
                color = FenlalorColors.textPrimary,
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp,
                modifier = Modifier.weight(1f)
            )
            Text(
                fmtMoney(item.cost),
                color = FenlalorColors.gold,
                fontWeight = FontWeight.ExtraBold
            )
        }
        Text("العطل/العملية: ${item.fault}", color = FenlalorColors.textMuted, fontSize = 12.sp)

        // ── سطر التفاصيل: الفني، القطع، الربح، الضمان، الأولوية ───────
        val partsCostText = if (item.partsCost > 0) "قطع غيار: ${fmtMoney(item.partsCost)}" else null
        // The net profit part is hidden whenever cost is 0 or below, even if netProfit itself is
        // not zero. A ticket with no price yet shows no profit.
        val netText = if (item.cost > 0) "صافي الربح: ${fmtMoney(item.netProfit)}" else null
        val warrantyText = if (item.warrantyDays > 0) "ضمان ${item.warrantyDays} يوم" else null
        // This is an exact string match on the stored priority, so any other spelling or value
        // adds no urgent marker.
        val priorityText = if (item.priority == "مستعجل") "⚡ مستعجل" else null
        val technicianText = if (item.technicianName.isNotBlank()) "الفني: ${item.technicianName}" else null

        // listOfNotNull drops the hidden parts and keeps this fixed order. For example, technician
        // "Sami", parts 120 and no warranty or urgency gives "الفني: Sami • قطع غيار: … • صافي
        // الربح: …" when cost is above 0.
        val assistParts = listOfNotNull(technicianText, partsCostText, netText, warrantyText, priorityText)
        // When every part is null, the whole line is left out rather than drawn as an empty Text.
        if (assistParts.isNotEmpty()) {
            Text(
                assistParts.joinToString(" • "),
                color = FenlalorColors.cyan,
                fontSize = 11.sp
            )
        }
        if (item.sparePartsNotes.isNotBlank()) {
            Text("🔧 قطع مصروفة: ${item.sparePartsNotes}", color = FenlalorColors.gold, fontSize = 10.5.sp)
        }

        // ── الصف السفلي: الهاتف والتاريخ + أزرار الإجراءات ──────
        Row(
            Modifier.fillMaxWidth().padding(top = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight lets phone and date shrink first, so the action buttons beside them keep
            // their 30 dp size.
            Text("${item.phone} • ${item.receivedDate}", color = FenlalorColors.textMuted, fontSize = 11.sp, modifier = Modifier.weight(1f))

            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // زر صور الإصلاح مع عدد الصور
                if (item.id > 0L) {
                    // remember is keyed on the refresh tick, the id and kind, so the photo folder
                    // is listed again only when one of them changes. After photos are added or
                    // deleted, the caller must increment photosRefreshTick for the count to
                    // update.
                    val photosCount = remember(photosRefreshTick.intValue, item.id, kind) {
                        RepairPhotosManager.listPhotos(context, kind, item.id).size
                    }
                    // The photos button only appears for tickets with an id above 0, because the
                    // photo listing is looked up by that id.
                    IconButton(
                        onClick = { photosTicket.value = item },
                        modifier = Modifier.size(30.dp)
                    ) { PhotoCountIcon(photosCount) }
                }

                // زر قطع الغيار (التبويب الأول فقط)
                if (tab.intValue == 0 && item.id > 0L) {
                    // The spare-parts button needs both the first tab and a saved ticket. On other
                    // tabs it is not drawn at all.
                    IconButton(
                        onClick = { openSparePartsTicket.value = item },
                        modifier = Modifier.size(30.dp)
                    ) { ComposableSingletonsMaintenanceScreenKt.hardwareIcon() }
                }

                // زر اتصال
                if (item.phone.isNotBlank()) {
                    // ACTION_DIAL only opens the dialer with the number filled in. The user still
                    // has to start the call, so no call permission is involved.
                    IconButton(
                        onClick = {
                            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${item.phone}")))
                        },
                        modifier = Modifier.size(30.dp)
                    ) { PhoneIcon() }
                }

                // إشعار واتساب للعميل بحالة الجهاز
                if (item.phone.isNotBlank()) {
                    // This shares the non-blank phone check with the call button. The number is
                    // cleaned to digits inside sendRepairWhatsappNotice.
                    IconButton(
                        onClick = { sendRepairWhatsappNotice(context, item) },
                        modifier = Modifier.size(30.dp)
                    ) { ComposableSingletonsMaintenanceScreenKt.chatIcon() }
                }

                // طباعة إيصال استلام الجهاز
                IconButton(
                    onClick = { printRepairReceipt(context, repository, item) },
                    modifier = Modifier.size(30.dp).semantics { contentDescription = "طباعة الإيصال" }
                ) { ComposableSingletonsMaintenanceScreenKt.printIcon() }

                // زر إنشاء فاتورة ERP
                IconButton(
                    onClick = { createRepairInvoice(context, item) },
                    modifier = Modifier.size(30.dp)
                ) { ErpIcon() }

                // شارة الحالة؛ الضغط يفتح اختيار الحالة
                AssistChip(
                    onClick = { repairsStatusPickItem.value = item },
                    label = { StatusChipLabel(item, fallbackAccent = accent) }
                )
            }
        }
    }
}

// عدد صور التذكرة بجوار أيقونة الكاميرا
@Composable
private fun PhotoCountIcon(count: Int) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.PhotoCamera, contentDescription = "صور الجهاز", modifier = Modifier.size(17.dp), tint = FenlalorColors.cyan)
        // With zero photos, only the camera icon is shown and no "0" appears.
        if (count > 0) Text("$count", color = FenlalorColors.cyan, fontSize = 10.sp)
    }
}

@Composable
private fun PhoneIcon() {
    Icon(Icons.Default.Call, contentDescription = "اتصال بالعميل", modifier = Modifier.size(17.dp), tint = FenlalorColors.emerald)
}

@Composable
private fun ErpIcon() {
    Icon(Icons.AutoMirrored.Filled.ReceiptLong, contentDescription = "فاتورة ERP", modifier = Modifier.size(17.dp), tint = FenlalorColors.gold)
}

// The chip text takes the card's status colour.
@Composable
private fun StatusChipLabel(item: MaintenanceItem, fallbackAccent: Color) {
    // The status string is shown exactly as stored, in the accent colour passed in by the card.
    Text(item.status, color = fallbackAccent, fontSize = 11.sp, fontWeight = FontWeight.Bold)
}

// Opens WhatsApp on the customer's number with the ticket's status. A leading 0 gets the country
// code 2, as in the other WhatsApp actions.
private fun sendRepairWhatsappNotice(context: Context, item: MaintenanceItem) {
    // Every non-digit is dropped, so spaces, dashes, brackets and a leading "+" all vanish.
    val digits = item.phone.filter { it.isDigit() }
    // For example, "(012) 34-5" becomes "012345", and its leading 0 makes it "2012345". A number
    // without a leading 0 is used as it is.
    val wa = if (digits.startsWith("0")) "2$digits" else digits
    // The message carries the ticket id, its current status and the cost formatted by fmtMoney. It
    // reflects the item as it is when the button is tapped.
    val msg = "مرحباً ${item.customerName}، جهازك ${item.deviceModel} (تذكرة صيانة #${item.id}) حالته الآن: ${item.status}. التكلفة: ${fmtMoney(item.cost)}. شكراً لتعاملكم معنا"
    runCatching {
        // URLEncoder encodes the Arabic text as UTF-8 and turns spaces into "+". Any exception
        // from startActivity, such as no app able to open the link, falls to the toast below.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$wa?text=${URLEncoder.encode(msg, "UTF-8")}")))
    }.onFailure {
        Toast.makeText(context, "تعذر فتح واتساب", Toast.LENGTH_SHORT).show()
    }
}

// Prints the intake receipt of the ticket with the store's header from the settings.
private fun printRepairReceipt(context: Context, repository: StoreErpRepository, item: MaintenanceItem) {
    // The header comes from stored settings. Only the shop name has a non-empty default, so a
    // missing phone, address or footer is passed as an empty string.
    val html = ReceiptPrinter.buildMaintenanceReceiptHtml(
        shopName = repository.getSetting("company_name", "منظومة المتجر للمبيعات والصيانة"),
        shopPhone = repository.getSetting("company_phone", ""),
        shopAddress = repository.getSetting("company_address", ""),
        footerNote = repository.getSetting("receipt_footer", ""),
        ticketId = item.id,
        customerName = item.customerName,
        customerPhone = item.phone,
        deviceModel = item.deviceModel,
        imei = item.imei,
        fault = item.fault,
        cost = item.cost,
        status = item.status,
        priority = item.priority,
        technicianName = item.technicianName,
        checklist = item.checklistText,
        receivedDate = item.receivedDate,
    )
    // The print job is named after the ticket id, so each ticket's job can be told apart in the
    // system print queue.
    ReceiptPrinter.printViaAndroidPrintManager(context, "Repair_${item.id}", html)
}

// Bills the repair as a cash sales invoice of one line (the repair at its cost, its parts and
// commission as the line's cost) through the sales-invoice engine.
private fun createRepairInvoice(context: Context, item: MaintenanceItem) {
    // The repair is sold as one unit at the ticket's cost, with parts plus technician commission
    // as its buy price. For example, cost 500, parts 120 and commission 30 gives a line of 1 × 500
    // with a buy price of 150.
    val line = CartLine(
        product = ProductItem(name = "صيانة ${item.deviceModel} — تذكرة #${item.id}", buyPrice = item.partsCost + item.techCommission),
        quantity = 1.0,
        customPrice = item.cost
    )
    // A fresh StoreRepository is built from the context for each tap. On success, the id of the
    // first element of the returned pair is shown as the invoice number. On failure, the error's
    // message is shown, or a fallback text when it has none.
    StoreRepository(context).completeSale(listOf(line), 0.0, "كاش", item.cost, null, notes = "تذكرة صيانة #${item.id}")
        .onSuccess { Toast.makeText(context, "تم إنشاء فاتورة #${it.first.id}", Toast.LENGTH_SHORT).show() }
        .onFailure { Toast.makeText(context, it.message ?: "تعذر إنشاء الفاتورة", Toast.LENGTH_SHORT).show() }
}
