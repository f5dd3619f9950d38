/*
 * Holds three screens: an executive dashboard of analytics over a chosen number of days, a stock
 * card listing one product's movements, and a branches screen with branch records, per-branch
 * stock and stock transfers. Each screen keeps its data in remembered MutableStates and refills
 * them on Dispatchers.IO inside LaunchedEffect blocks keyed on SyncCoordinator.dataChangedTick, so
 * any reported data change redraws them. User choices such as the day range, the search text and
 * the selected product are extra effect keys, while the branches tab only switches which loaded
 * list is drawn. The branch and transfer dialogs stay open while their state is set and close only
 * after the repository write returns.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenlalor.storesystem.data.local.EnterpriseStudiosRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.BranchItem
import com.fenlalor.storesystem.data.model.BranchStockItem
import com.fenlalor.storesystem.data.model.ExecutiveAnalytics
import com.fenlalor.storesystem.data.model.ItemMovementRow
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.data.model.StockTransferItem
import com.fenlalor.storesystem.sync.SyncCoordinator
import com.fenlalor.storesystem.ui.screens.ComposableSingletonsExecutiveAndMovementScreensKt as Texts
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.FenlalorHeroCard
import com.fenlalor.storesystem.ui.theme.FenlalorSegmentedTabs
import com.fenlalor.storesystem.ui.theme.FenlalorTextField
import com.fenlalor.storesystem.ui.theme.SectionHeader
import com.fenlalor.storesystem.ui.theme.StatusPill
import com.fenlalor.storesystem.ui.theme.fmtMoney
import com.fenlalor.storesystem.ui.theme.fmtQty

import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pairs of day count and chip label. The day count is what gets stored in rangeDays and handed to
 * ExecutiveDashboardLoad, and 0 is paired with the all-time label.
 */
private val dashboardRanges = listOf(1 to "اليوم", 7 to "7 أيام", 30 to "30 يوم", 90 to "90 يوم", 0 to "الكل")
/**
 * The tab order must match the when branches in BranchesScreen: 0 for branches, 1 for branch
 * stock, and any other index for the transfer log.
 */
private val branchesTabs = listOf("الفروع", "أرصدة الفروع", "سجل التحويلات")

// ── لوحة القيادة التنفيذية ─────────────────────────────────────────────────────

/** Sales, profit, expenses, maintenance and delivery figures for a range of days. */
@Composable
fun ExecutiveDashboardScreen() {
    val ctx = LocalContext.current
    val studio = remember { EnterpriseStudiosRepository(ctx) }
    // Every data change bumps this tick, which re-runs the analytics load below.
    val tick by SyncCoordinator.dataChangedTick.collectAsState()
    // The dashboard opens on the 30-day range, which must be one of the dashboardRanges day counts
    // for a chip to show as selected.
    val rangeDays = remember { mutableIntStateOf(30) }
    // Stays null until the first load writes a result.
    val data = remember { mutableStateOf<ExecutiveAnalytics?>(null) }

    // Changing the range while a load is running cancels that load and starts one for the new
    // range.
    LaunchedEffect(tick, rangeDays.intValue) {
        // The load object is invoked with the CoroutineScope of the IO block; it receives both the
        // range state and the result state.
        withContext(Dispatchers.IO) { ExecutiveDashboardLoad(studio, rangeDays, data)(this) }
    }

    // Until the first load finishes, a default-constructed ExecutiveAnalytics is drawn, so the
    // layout never waits on null.
    val a = data.value ?: ExecutiveAnalytics()
    LazyColumn(modifier = Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A chip is selected when the stored day count equals its own. Its click and label
                // come from DashboardRangeSelect and DashboardRangeLabel.
                dashboardRanges.forEach { (days, lbl) ->
                    FilterChip(selected = rangeDays.intValue == days, onClick = DashboardRangeSelect(days, rangeDays), label = { DashboardRangeLabel(lbl, days, rangeDays)() })
                }
            }
        }
        item {
            FenlalorHeroCard(accent = FenlalorColors.gold) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Text("صافي الربح", fontSize = 12.sp, color = FenlalorColors.textMuted)
                    // Zero profit counts as non-negative and shows in emerald; only a negative
                    // value turns rose.
                    Text(fmtMoney(a.netProfit), fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, color = if (a.netProfit >= 0) FenlalorColors.emerald else FenlalorColors.rose)
                    // The margin goes through fmtQty and gets a percent sign added, so it is taken
                    // as already scaled to percent.
                    Text("هامش الربح: ${fmtQty(a.profitMarginPct)}%", fontSize = 12.sp, color = FenlalorColors.goldSoft)
                }
            }
        }
        item {
            FenlalorCard {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    // The invoice count is placed in the label, and the revenue is shown as the
                    // value.
                    ExecutiveLine("المبيعات (${a.salesCount} فاتورة)", fmtMoney(a.salesRevenue), FenlalorColors.gold)
                    ExecutiveLine("متوسط الفاتورة", fmtMoney(a.avgTicket), FenlalorColors.textPrimary)
                    ExecutiveLine("مجمل الربح", fmtMoney(a.grossProfit), FenlalorColors.emerald)
                    ExecutiveLine("المصروفات", fmtMoney(a.expensesTotal), FenlalorColors.rose)
                    ExecutiveLine("إيراد الصيانة", fmtMoney(a.maintRevenue), FenlalorColors.cyan)
                    ExecutiveLine("صافي ربح الصيانة", fmtMoney(a.maintNetProfit), FenlalorColors.cyan)
                    ExecutiveLine("خسائر الهالك", fmtMoney(a.damagedLoss), FenlalorColors.rose)
                    ExecutiveLine("تحصيل الشحن المسلَّم", fmtMoney(a.deliveryRevenue), FenlalorColors.violet)
                }
            }
        }
        // The payment and daily sections are single LazyColumn items, added only when their data
        // is non-empty.
        if (a.paymentBreakdown.isNotEmpty()) item {
            FenlalorCard {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    SectionHeader("طرق الدفع")
                    // Each entry destructures into a label and an amount, drawn one row per entry
                    // in the order given.
                    a.paymentBreakdown.forEach { (method, total) -> ExecutiveLine(method, fmtMoney(total), FenlalorColors.textPrimary) }
                }
            }
        }
        if (a.dailySales.isNotEmpty()) item {
            FenlalorCard {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    SectionHeader("مبيعات آخر الأيام")
                    a.dailySales.forEach { (day, total) -> ExecutiveLine(day, fmtMoney(total), FenlalorColors.cyan) }
                }
            }
        }
        item { SectionHeader("الأصناف الأكثر مبيعاً") }
        // With no top products, the banner is the only item, and the items call below adds zero
        // rows.
        if (a.topProducts.isEmpty()) item(content = Texts.soldItemsEmptyBanner)
        // Rows are ranked by list position: index 0 shows "1. name × qty", so the order comes from
        // the analytics data.
        items(a.topProducts.size) { i ->
            val p = a.topProducts[i]
            FenlalorCard {
                // The padding is passed as the row's modifier, so it sits inside the card.
                ExecutiveLine("${i + 1}. ${p.name} × ${fmtQty(p.qtySold)}", fmtMoney(p.revenue), FenlalorColors.gold, Modifier.padding(12.dp))
            }
        }
    }
}

/**
 * One label/value row. SpaceBetween pushes the two texts to opposite ends, with the value larger,
 * bold and in the given color.
 */
@Composable
private fun ExecutiveLine(label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    Row(modifier = modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, fontSize = 12.sp, color = FenlalorColors.textMuted)
        Text(value, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = color)
    }
}

// ── كارت الصنف (حركة الصنف) ───────────────────────────────────────────────────

/** The stock card of one product: pick it by name or barcode, then read its movements. */
@Composable
fun ItemMovementScreen() {
    // The screen keeps its search, product and ledger states in step: the search filters products,
    // a picked product loads its ledger, and both reload on the tick.
    val ctx = LocalContext.current
    val core = remember { StoreRepository(ctx) }
    val studio = remember { EnterpriseStudiosRepository(ctx) }
    val tick by SyncCoordinator.dataChangedTick.collectAsState()
    val search = remember { mutableStateOf("") }
    val products = remember { mutableStateOf<List<ProductItem>>(emptyList()) }
    val selectedProduct = remember { mutableStateOf<ProductItem?>(null) }
    val rows = remember { mutableStateOf<List<ItemMovementRow>>(emptyList()) }
    // A scan result replaces the search text after trimming; a cancelled scan (null contents) or a
    // blank one is ignored.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.takeIf { it.isNotBlank() }?.let { search.value = it.trim() }
    }

    // Every keystroke or scan re-runs the product query and cancels the previous one still
    // running.
    LaunchedEffect(tick, search.value) { withContext(Dispatchers.IO) { products.value = core.getProducts(search.value) } }
    // Keyed on the selection as well as the tick, so picking another product reloads the rows.
    LaunchedEffect(tick, selectedProduct.value) {
        val p = selectedProduct.value
        // A null selection clears the rows without touching the repository. Otherwise the ledger
        // is asked for by id and name.
        rows.value = if (p == null) emptyList() else withContext(Dispatchers.IO) { studio.getItemMovementLedger(p.id, p.name) }
    }

    Column(modifier = Modifier.fillMaxSize().padding(10.dp)) {
        // One field serves both typed search and barcode scanning: the trailing button launches
        // the scanner with a beep and without an orientation lock.
        FenlalorTextField(
            value = search.value,
            onValueChange = { search.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = Texts.itemSearchPlaceholder,
            leadingIcon = Texts.itemSearchIcon,
            trailingIcon = { IconButton(onClick = { scanLauncher.launch(ScanOptions().apply { setBeepEnabled(true); setOrientationLocked(false) }) }, content = Texts.barcodeScanIcon) },
            singleLine = true
        )
        Spacer(Modifier.height(6.dp))
        val prods = products.value
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Product chips are keyed by product id. Tapping one stores that ProductItem as the
            // selection.
            items(prods.size, key = { prods[it].id }) { ItemMovementProductChips(prods, selectedProduct)(this, it) }
        }
        Spacer(Modifier.height(8.dp))
        // The selection is the ProductItem captured at tap time; product reloads do not replace
        // it, so the balance below is the quantity from that object.
        val p = selectedProduct.value
        if (p != null) {
            val list = rows.value
            FenlalorHeroCard(accent = FenlalorColors.cyan) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text(p.name, fontWeight = FontWeight.Bold, color = FenlalorColors.goldSoft)
                    // The movement count is the size of the loaded ledger list.
                    Text("الرصيد الحالي: ${fmtQty(p.quantity)} • حركات: ${list.size}", fontSize = 12.sp, color = FenlalorColors.textMuted)
                }
            }
            Spacer(Modifier.height(8.dp))
            LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The banner fills the list when the selected product has no movements.
                if (list.isEmpty()) item(content = Texts.movementsEmptyBanner)
                // Keys join refNo, date and runningBalance with "|". LazyColumn keys must be
                // unique, so two rows need to differ in at least one of these values.
                items(list.size, key = ItemMovementKeyLambda({ "${it.refNo}|${it.date}|${it.runningBalance}" }, list), contentType = ItemMovementTypeLambda(ItemMovementNullKey, list)) {
                    ItemMovementCardItem(list)(this, it)
                }
            }
        }
    }
}

/**
 * Returns a click handler that stores this product as the selection, which triggers the ledger
 * effect.
 */
internal fun ItemMovementSelectClick(item: ProductItem, selected: MutableState<ProductItem?>): () -> Unit = { selected.value = item }

internal fun ItemMovementChipLabel(item: ProductItem): @Composable () -> Unit = { Text(item.name) }

/**
 * Draws one ledger row; the caller picks the color, and the same color goes to the type pill and
 * the quantity line.
 */
@Composable
internal fun ItemMovementCardContent(item: ItemMovementRow, color: Color) {
    Column(modifier = Modifier.padding(12.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            StatusPill(item.type, color)
            Text(item.refNo, fontSize = 12.sp, color = FenlalorColors.textMuted)
        }
        Text(item.date, fontSize = 11.sp, color = FenlalorColors.textMuted)
        // A row with qtyIn above zero shows the incoming amount; every other row, including one
        // with both quantities at 0, shows the outgoing amount. Example: qtyIn 0 and qtyOut 3 show
        // the out amount 3 and then the running balance.
        Text(
            (if (item.qtyIn > 0) "وارد: ${fmtQty(item.qtyIn)}" else "صادر: ${fmtQty(item.qtyOut)}") + " • الرصيد: ${fmtQty(item.runningBalance)}",
            fontWeight = FontWeight.Bold, color = color
        )
        // Notes are drawn only when they hold non-blank text.
        if (item.notes.isNotBlank()) Text(item.notes, fontSize = 11.sp, color = FenlalorColors.textSecondary)
    }
}

// ── الفروع وتحويلات المخزون ──────────────────────────────────────────────────

/** Branches (add, edit, delete), the stock each branch holds, and stock transfers with their log. */
@Composable
fun BranchesScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val core = remember { StoreRepository(ctx) }
    val studio = remember { EnterpriseStudiosRepository(ctx) }
    val tick by SyncCoordinator.dataChangedTick.collectAsState()
    // The selected tab index starts at 0, the branch list.
    val tab = remember { mutableIntStateOf(0) }
    val branches = remember { mutableStateOf<List<BranchItem>>(emptyList()) }
    val branchStock = remember { mutableStateOf<List<BranchStockItem>>(emptyList()) }
    val transfers = remember { mutableStateOf<List<StockTransferItem>>(emptyList()) }
    val products = remember { mutableStateOf<List<ProductItem>>(emptyList()) }
    // Dialog targets: the branch dialog shows while editingBranch is set (id 0 is a new branch).
    val editingBranch = remember { mutableStateOf<BranchItem?>(null) }
    val showTransfer = remember { mutableStateOf(false) }

    // Only the tick is a key, so switching tabs draws already loaded lists and triggers no reload.
    LaunchedEffect(tick) {
        // One loader fills all four lists together: branches, branch stock, transfers and
        // products.
        withContext(Dispatchers.IO) { BranchesLoader(studio, core, branches, branchStock, transfers, products).load() }
    }

    Column(modifier = Modifier.fillMaxSize().padding(10.dp)) {
        FenlalorSegmentedTabs(tabs = branchesTabs, selectedIndex = tab.intValue, onSelect = { tab.intValue = it })
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A default BranchItem opens the dialog in create mode. Only an id above zero is
            // titled as an edit.
            Button(
                onClick = { editingBranch.value = BranchItem() },
                colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002)),
                content = Texts.newBranchButtonContent
            )
            Button(
                onClick = { showTransfer.value = true },
                colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.cyan, contentColor = Color(0xFF04140D)),
                content = Texts.stockTransferButtonContent
            )
        }
        Spacer(Modifier.height(8.dp))
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Index 0 draws branches, index 1 draws branch stock, and any other index draws the
            // transfer log.
            when (tab.intValue) {
                0 -> {
                    val list = branches.value
                    if (list.isEmpty()) item(content = Texts.branchesEmptyBanner)
                    // Branch rows are keyed by branch id. The card gets the shared editingBranch
                    // state, the scope and the core repository for its edit and delete actions.
                    items(list.size, key = BranchItemKey({ it.id }, list), contentType = BranchItemContentType(BranchItemNullContentType, list)) {
                        BranchCardItem(list[it], editingBranch, scope, core)
                    }
                }
                1 -> {
                    val list = branchStock.value
                    if (list.isEmpty()) item(content = Texts.branchStockEmptyBanner)
                    // The key lambda casts each element, so this list must hold only
                    // BranchStockItem values.
                    items(list.size, key = BranchesScreenKeyProvider({ (it as BranchStockItem).id }, list), contentType = BranchesScreenContentTypeProvider(BranchStockNullContentType, list)) {
                        BranchStockCardItem(list[it])
                    }
                }
                else -> {
                    val list = transfers.value
                    if (list.isEmpty()) item(content = Texts.transfersEmptyBanner)
                    // Transfer rows are keyed by transfer id, using the same provider as the stock
                    // tab with a different cast.
                    items(list.size, key = BranchesScreenKeyProvider({ (it as StockTransferItem).id }, list), contentType = BranchesScreenContentTypeProvider(BranchesScreenNoKey, list)) {
                        val t = list[it]
                        FenlalorCard(borderColor = FenlalorColors.cyan.copy(alpha = 0.35f)) {
                            Column(modifier = Modifier.padding(12.dp)) {
                                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                    Text(t.transferNo, fontWeight = FontWeight.Bold, color = FenlalorColors.goldSoft)
                                    // The status pill is emerald whatever the status text is.
                                    StatusPill(t.status, FenlalorColors.emerald)
                                }
                                Text("${t.productName} × ${fmtQty(t.quantity)}", color = FenlalorColors.textPrimary)
                                // Shows the source branch, an arrow, the destination branch, and
                                // then the transfer date.
                                Text("${t.fromBranchName} ← ${t.toBranchName} • ${t.transferDate}", fontSize = 11.sp, color = FenlalorColors.textMuted)
                                if (t.notes.isNotBlank()) Text(t.notes, fontSize = 11.sp, color = FenlalorColors.textSecondary)
                            }
                        }
                    }
                }
            }
        }
    }

    editingBranch.value?.let { b ->
        val name = remember(b) { mutableStateOf(b.branchName) }
        // remember(b) reseeds the fields when a different branch value is set, so the dialog never
        // keeps text from another branch.
        val code = remember(b) { mutableStateOf(b.branchCode) }
        val manager = remember(b) { mutableStateOf(b.managerName) }
        val phone = remember(b) { mutableStateOf(b.phone) }
        val address = remember(b) { mutableStateOf(b.address) }
        // The branch dialog stays in composition only while editingBranch is non-null; dismiss and
        // cancel both clear it.
        AlertDialog(
            onDismissRequest = { editingBranch.value = null },
            containerColor = FenlalorColors.cardElevated,
            title = { Text(if (b.id > 0) "تعديل الفرع" else "فرع جديد", color = FenlalorColors.goldSoft, fontWeight = FontWeight.Bold) },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    FenlalorTextField(value = name.value, onValueChange = { name.value = it }, label = Texts.branchNameLabel, singleLine = true)
                    FenlalorTextField(value = code.value, onValueChange = { code.value = it }, label = Texts.branchCodeLabel, singleLine = true)
                    FenlalorTextField(value = manager.value, onValueChange = { manager.value = it }, label = Texts.branchManagerLabel, singleLine = true)
                    // Only the phone field uses the phone keyboard; the text is still stored as
                    // typed.
                    FenlalorTextField(value = phone.value, onValueChange = { phone.value = it }, label = Texts.branchPhoneLabel, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                    FenlalorTextField(value = address.value, onValueChange = { address.value = it }, label = Texts.branchAddressLabel, singleLine = true)
                }
            },
            confirmButton = {
                // The branch name is required (*); otherwise the dialog stays open.
                Button(
                    onClick = {
                        if (name.value.isNotBlank()) scope.launch {
                            // copy keeps the id and every other field of the original. Only the
                            // code is trimmed; the name, manager, phone and address are saved as
                            // typed.
                            val saved = b.copy(branchName = name.value, branchCode = code.value.trim(), managerName = manager.value, phone = phone.value, address = address.value)
                            // The write runs on IO, and the dialog stays open until it returns.
                            withContext(Dispatchers.IO) { studio.saveBranch(saved) }
                            // The dialog is cleared on the main dispatcher after the save. The
                            // list refresh comes from the sync tick, not from this call.
                            editingBranch.value = null
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002)),
                    content = Texts.saveBranchButtonContent
                )
            },
            dismissButton = { OutlinedButton(onClick = { editingBranch.value = null }, content = Texts.cancelBranchButtonContent) }
        )
    }

    // The transfer picks are remembered inside this branch, so closing the dialog discards them
    // and the next open starts empty.
    if (showTransfer.value) {
        val fromB = remember { mutableStateOf<BranchItem?>(null) }
        val toB = remember { mutableStateOf<BranchItem?>(null) }
        val pickedProd = remember { mutableStateOf<ProductItem?>(null) }
        val qty = remember { mutableStateOf("") }
        val notes = remember { mutableStateOf("") }
        // Both lists come from the last loader run, so a branch or product added since then
        // appears only after the next tick.
        val list = branches.value
        val prods = products.value
        AlertDialog(
            onDismissRequest = { showTransfer.value = false },
            containerColor = FenlalorColors.cardElevated,
            title = Texts.stockTransferDialogTitle,
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("من فرع", fontSize = 12.sp, color = FenlalorColors.textMuted)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // A chip tap stores the branch in fromB; the chips are keyed by branch id.
                        items(list.size, key = BranchFilterChipKey({ it.id }, list), contentType = BranchFilterChipContentType(BranchFilterChipNullContentType, list)) {
                            BranchFilterChipItem(list[it], fromB)
                        }
                    }
                    Text("إلى فرع", fontSize = 12.sp, color = FenlalorColors.textMuted)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The same branches are offered again for the destination, and the choice
                        // is stored in toB.
                        items(list.size, key = BranchFilterKey({ it.id }, list), contentType = BranchFilterContentType(BranchFilterNullContentType, list)) {
                            BranchesScreenChipItem(list, toB)(this, it)
                        }
                    }
                    Text("الصنف", fontSize = 12.sp, color = FenlalorColors.textMuted)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The product chips list every loaded product, keyed by id. The chip label
                        // built by productChipLabel shows the product's quantity.
                        items(prods.size, key = BranchesScreenKeyProvider({ (it as ProductItem).id }, prods), contentType = BranchesScreenContentTypeProvider(BranchesScreenNoKey, prods)) {
                            BranchesScreenProductChipItem(prods, pickedProd)(this, it)
                        }
                    }
                    // The quantity is parsed at confirm time; text that does not parse counts as 0
                    // and blocks the transfer.
                    FenlalorTextField(value = qty.value, onValueChange = { qty.value = it }, label = Texts.transferQuantityLabel, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    FenlalorTextField(value = notes.value, onValueChange = { notes.value = it }, label = Texts.transferNotesLabel, singleLine = true)
                }
            },
            confirmButton = {
                // Both branches, the product and a positive quantity (*) are needed; otherwise the dialog stays open.
                Button(
                    onClick = {
                        val from = fromB.value
                        val to = toB.value
                        val prod = pickedProd.value
                        val q = qty.value.toDoubleOrNull() ?: 0.0
                        if (from != null && to != null && prod != null && q > 0) scope.launch {
                            // The transfer is created with the chosen branches, product, quantity
                            // and notes. The dialog closes only after this returns.
                            withContext(Dispatchers.IO) { studio.createStockTransfer(from, to, prod, q, notes.value) }
                            showTransfer.value = false
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.cyan, contentColor = Color(0xFF04140D)),
                    content = Texts.executeTransferButtonContent
                )
            },
            dismissButton = { OutlinedButton(onClick = { showTransfer.value = false }, content = Texts.cancelTransferButtonContent) }
        )
    }
}

/** A branch's card body: name, code, manager, phone and address, with edit and delete. */
@Composable
internal fun BranchCardContent(b: BranchItem, coroutineScope: CoroutineScope, repository: StoreRepository, editingBranch: MutableState<BranchItem?>) {
    // The card body: name, code, manager, phone and address on the left, then the edit and delete
    // buttons.
    Row(modifier = Modifier.fillMaxWidth().padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f).padding(vertical = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(b.branchName, fontWeight = FontWeight.Bold, color = FenlalorColors.goldSoft)
                // The main-branch pill appears only when isMain is true.
                if (b.isMain) StatusPill("رئيسي", FenlalorColors.gold)
            }
            // A blank manager or phone shows as "--". The code is printed as stored, even when
            // empty.
            Text("${b.branchCode} • ${b.managerName.ifBlank { "--" }} • ${b.phone.ifBlank { "--" }}", fontSize = 11.sp, color = FenlalorColors.textMuted)
            if (b.address.isNotBlank()) Text(b.address, fontSize = 11.sp, color = FenlalorColors.textSecondary)
        }
        // Edit puts this branch into editingBranch, which opens the dialog filled with its values.
        IconButton(onClick = EditBranchFromListAction(b, editingBranch), content = Texts.editIcon)
        // Delete calls DeleteBranchAction directly with the scope and the core repository; this
        // composable adds no confirmation step.
        IconButton(onClick = DeleteBranchAction(coroutineScope, repository, b), content = Texts.deleteIcon)
    }
}

/**
 * Returns a click handler that writes this branch into whichever target state is given, the source
 * or the destination.
 */
internal fun BranchChipClick(b: BranchItem, target: MutableState<BranchItem?>): () -> Unit = { target.value = b }

@Composable
internal fun BranchChipLabel(b: BranchItem) {
    Text(b.branchName)
}

@Composable
internal fun productChipLabel(p: ProductItem) {
    // The product label adds the quantity in parentheses, formatted by fmtQty.
    Text("${p.name} (${fmtQty(p.quantity)})")
}

/**
 * The caller decides low. When it is true, a low-stock pill is added and the detail line turns
 * rose instead of cyan.
 */
@Composable
internal fun BranchStockCardContent(item: BranchStockItem, low: Boolean) {
    Column(modifier = Modifier.padding(12.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(item.productName, fontWeight = FontWeight.Bold, color = FenlalorColors.textPrimary)
            if (low) StatusPill("رصيد منخفض", FenlalorColors.rose)
        }
        Text("${item.branchName} • الكمية: ${fmtQty(item.quantity)} • الحد الأدنى: ${fmtQty(item.minStock)}", fontSize = 12.sp, color = if (low) FenlalorColors.rose else FenlalorColors.cyan)
    }
}
