package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AssistChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlalor.storesystem.data.local.RepairPhotosManager
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.MaintenanceItem
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.fmtMoney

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
            // The weight lets the title shrink to the width that remains, so the cost on its right
            // stays visible.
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
        // Net profit is hidden while cost is zero or negative, even if spare parts were recorded.
        val netText = if (item.cost > 0) "صافي الربح: ${fmtMoney(item.netProfit)}" else null
        val warrantyText = if (item.warrantyDays > 0) "ضمان ${item.warrantyDays} يوم" else null
        // The badge appears only on an exact match with this priority string; any other value
        // shows nothing.
        val priorityText = if (item.priority == "مستعجل") "⚡ مستعجل" else null
        val technicianText = if (item.technicianName.isNotBlank()) "الفني: ${item.technicianName}" else null

        // listOfNotNull drops the missing pieces, so " • " only appears between parts that exist.
        // When every part is null, the whole line is omitted.
        val assistParts = listOfNotNull(technicianText, partsCostText, netText, warrantyText, priorityText)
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
            // The weight keeps the action buttons pinned to the end of the row.
            Text("${item.phone} • ${item.receivedDate}", color = FenlalorColors.textMuted, fontSize = 11.sp, modifier = Modifier.weight(1f))

            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // زر صور الإصلاح مع عدد الصور
                if (item.id > 0L) {
                    // The count is cached and recomputed only when the refresh tick, the item id
                    // or the kind changes. Bumping photosRefreshTick after adding or deleting
                    // photos forces a recount on the next composition.
                    val photosCount = remember(photosRefreshTick.intValue, item.id, kind) {
                        RepairPhotosManager.listPhotos(context, kind, item.id).size
                    }
                    // Only items with a positive id get this button, so photos are always listed
                    // against a stored id.
                    IconButton(
                        onClick = { photosTicket.value = item },
                        modifier = Modifier.size(30.dp)
                    ) { PhotoCountIcon(photosCount) }
                }

                // زر قطع الغيار (التبويب الأول فقط)
                if (tab.intValue == 0 && item.id > 0L) {
                    // Spare parts can be attached only on the first tab and only to an item that
                    // has a positive id.
                    IconButton(
                        onClick = { openSparePartsTicket.value = item },
                        modifier = Modifier.size(30.dp)
                    ) { SparePartIcon() }
                }

                // زر اتصال
                if (item.phone.isNotBlank()) {
                    // ACTION_DIAL opens the dialer with the number filled in and leaves the user
                    // to place the call, so no call permission is needed.
                    IconButton(
                        onClick = {
                            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${item.phone}")))
                        },
                        modifier = Modifier.size(30.dp)
                    ) { PhoneIcon() }
                }

                // زر إنشاء فاتورة ERP
                IconButton(
                    onClick = {
                        ERPOrderEngine.fromRepair(
                            repository,
                            item.id,
                            repository.systemDefaultsJson()
                        )
                    },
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
