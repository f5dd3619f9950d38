package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.FinancialBreakdown
import com.fenlalor.storesystem.data.model.SaleDetailItem
import com.fenlalor.storesystem.data.model.SaleItem
import com.fenlalor.storesystem.sync.SyncCoordinator
import com.fenlalor.storesystem.ui.theme.EmptyStateBanner
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.FenlalorHeroCard
import com.fenlalor.storesystem.ui.theme.FenlalorTextField
import com.fenlalor.storesystem.ui.theme.StatusPill
import com.fenlalor.storesystem.ui.theme.fmtMoney
import com.fenlalor.storesystem.ui.theme.fmtQty

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Day count and chip label; 0 reads as all time in getFinancialBreakdown.
private val reportsRanges = listOf(1 to "اليوم", 7 to "7 أيام", 30 to "30 يوم", 0 to "الكل")

/**
 * Sales invoices with their search, the financial breakdown for a range of days, and a sale's
 * lines in a dialog when its card is tapped.
 */
@Composable
fun ReportsScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val core = remember { StoreRepository(ctx) }
    val erp = remember { StoreErpRepository(ctx) }
    // Every write of the repository bumps this tick, and the report reloads on it.
    val tick by SyncCoordinator.dataChangedTick.collectAsState()

    val search = remember { mutableStateOf("") }
    val sales = remember { mutableStateOf<List<SaleItem>>(emptyList()) }
    val rangeDays = remember { mutableIntStateOf(30) }
    val breakdown = remember { mutableStateOf(FinancialBreakdown()) }
    val selectedSaleDetails = remember { mutableStateOf<Pair<SaleItem, List<SaleDetailItem>>?>(null) }

    LaunchedEffect(tick, search.value, rangeDays.intValue) {
        withContext(Dispatchers.IO) { ReportsScreenLoad(core, erp, search, sales, rangeDays, breakdown)(this) }
    }

    Column(modifier = Modifier.fillMaxSize().padding(10.dp)) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(reportsRanges.size, key = ReportsRangeKeyByIndex({ it.first }, reportsRanges), contentType = ReportsRangeContentTypeByIndex(ReportsRangeNoKey, reportsRanges)) {
                ReportsRangeChipItem(reportsRanges, rangeDays).Content(this, it)
            }
        }
        Spacer(Modifier.height(8.dp))
        FenlalorTextField(
            value = search.value,
            onValueChange = { search.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("بحث برقم الفاتورة أو الصنف أو طريقة الدفع...") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = FenlalorColors.gold) },
            singleLine = true
        )
        Spacer(Modifier.height(8.dp))
        val list = sales.value
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The breakdown scrolls with the sales, so a small screen still shows the invoices.
            item {
                val b = breakdown.value
                FenlalorHeroCard(accent = FenlalorColors.gold) {
                    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        ReportsLine("المبيعات", b.salesRevenue)
                        ReportsLine("تكلفة المبيعات", b.salesCogs)
                        ReportsLine("المرتجعات", b.returnsTotal)
                        ReportsLine("إيراد الصيانة", b.maintenanceIncome)
                        ReportsLine("قطع غيار الصيانة", b.maintenanceParts)
                        ReportsLine("السوفتوير", b.softwareIncome)
                        ReportsLine("عمولات المحافظ والخدمات", b.commissionsIncome)
                        ReportsLine("المصروفات", b.expensesTotal)
                        ReportsLine("المرتبات", b.payrollTotal)
                        ReportsLine("صافي الربح", b.netProfit, FenlalorColors.emerald)
                        ReportsLine("رصيد الخزنة", b.safeBalance, FenlalorColors.cyan)
                        ReportsLine("قيمة المخزون (شراء / بيع)", b.stockCostValue, FenlalorColors.textPrimary, b.stockSellValue)
                        ReportsLine("ديون العملاء", b.debtsRemain, FenlalorColors.amber)
                        ReportsLine("مستحقات الموردين", b.suppliersPayable, FenlalorColors.rose)
                    }
                }
            }
            if (list.isEmpty()) item { EmptyStateBanner(Icons.Default.ReceiptLong, "لا توجد فواتير مبيعات") }
            items(list.size, key = { list[it].id }, contentType = ReportsSaleContentTypeByIndex({ null }, list)) {
                ReportsSaleItemContent(list, scope, core, selectedSaleDetails).Content(this, it)
            }
        }
    }

    selectedSaleDetails.value?.let { (sale, details) ->
        AlertDialog(
            onDismissRequest = { selectedSaleDetails.value = null },
            containerColor = FenlalorColors.cardElevated,
            title = { Text("تفاصيل الفاتورة #${sale.id}", color = FenlalorColors.goldSoft, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("${sale.saleDate} • ${sale.paymentMethod}", color = FenlalorColors.textMuted, fontSize = 12.sp)
                    details.forEach { d ->
                        Text("${d.productName} × ${fmtQty(d.quantity)} = ${fmtMoney(d.totalPrice)}", color = FenlalorColors.textPrimary)
                    }
                    if (sale.discount > 0) Text("الخصم: ${fmtMoney(sale.discount)}", color = FenlalorColors.rose)
                    Text("الإجمالي: ${fmtMoney(sale.total)}", color = FenlalorColors.gold, fontWeight = FontWeight.Bold)
                }
            },
            confirmButton = { OutlinedButton(onClick = { selectedSaleDetails.value = null }) { Text("إغلاق") } }
        )
    }
}

/** One figure of the breakdown card; a second value is shown after a slash. */
@Composable
private fun ReportsLine(label: String, value: Double, color: Color = FenlalorColors.textPrimary, second: Double? = null) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, fontSize = 12.sp, color = FenlalorColors.textMuted)
        Text(fmtMoney(value) + (second?.let { " / " + fmtMoney(it) } ?: ""), fontSize = 13.sp, fontWeight = FontWeight.Bold, color = color)
    }
}

/** The body of a sale's card: number, payment method, item, date and total. */
internal fun ReportsSaleItemBody(s: SaleItem): @Composable ColumnScope.() -> Unit = {
    Column(modifier = Modifier.padding(12.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("فاتورة #${s.id}", color = FenlalorColors.goldSoft, fontWeight = FontWeight.Bold)
            StatusPill(s.paymentMethod, FenlalorColors.cyan)
        }
        Text(s.productName, color = FenlalorColors.textPrimary, fontSize = 13.sp)
        Text("${s.saleDate} • الإجمالي: ${fmtMoney(s.total)}", color = FenlalorColors.textMuted, fontSize = 11.sp)
    }
}
