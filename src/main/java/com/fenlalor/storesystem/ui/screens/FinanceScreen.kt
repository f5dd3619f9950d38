package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.DailyClosingItem
import com.fenlalor.storesystem.data.model.DashboardSummary
import com.fenlalor.storesystem.data.model.ExpenseItem
import com.fenlalor.storesystem.data.model.SafeTransactionItem
import com.fenlalor.storesystem.data.model.ShiftItem
import com.fenlalor.storesystem.sync.SyncCoordinator
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import com.fenlalor.storesystem.ui.theme.FenlalorHeroCard
import com.fenlalor.storesystem.ui.theme.FenlalorSegmentedTabs
import com.fenlalor.storesystem.ui.theme.FenlalorTextField
import com.fenlalor.storesystem.ui.theme.ClearTableWarningDialog
import com.fenlalor.storesystem.ui.theme.SectionHeader
import com.fenlalor.storesystem.ui.theme.fmtMoney

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.math.abs

/**
 * Finance Screen - safe transactions, expenses, shifts and daily closings
 * with a cash denomination counter.
 */
@Composable
fun FinanceScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val repo = remember { StoreRepository(ctx) }
    val erpRepo = remember { StoreErpRepository(ctx) }
    // Every change reported through SyncCoordinator bumps this tick. The dialogs below only write,
    // and they rely on the next tick to refresh the lists and the safe balance shown here.
    val tick by SyncCoordinator.dataChangedTick.collectAsState()

    var activeTab by remember { mutableIntStateOf(0) } // 0 = Safe, 1 = Expenses, 2 = Shifts & Reports

    var safeTransactions by remember { mutableStateOf<List<SafeTransactionItem>>(emptyList()) }
    var expenses by remember { mutableStateOf<List<ExpenseItem>>(emptyList()) }
    var dailyClosings by remember { mutableStateOf<List<DailyClosingItem>>(emptyList()) }
    var activeShifts by remember { mutableStateOf<List<ShiftItem>>(emptyList()) }
    var dashboardSummary by remember { mutableStateOf(DashboardSummary()) }

    // modals visibility
    var showDepositModal by remember { mutableStateOf(false) }
    var showExpenseModal by remember { mutableStateOf(false) }
    var showClosingModal by remember { mutableStateOf(false) }
    var showClearWarning by remember { mutableStateOf(false) }

    // This runs on first composition and again on every new tick. A newer tick cancels a reload
    // that is still running and starts over, so the lists always come from the latest reload. The
    // reads run on the IO dispatcher.
    LaunchedEffect(tick) {
        withContext(Dispatchers.IO) {
            safeTransactions = repo.getSafeTransactions()
            expenses = repo.getExpenses()
            dailyClosings = repo.getDailyClosings()
            activeShifts = erpRepo.listShifts()
            dashboardSummary = repo.getDashboardSummary()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(10.dp)
    ) {
        // Tab navigation
        FenlalorSegmentedTabs(
            tabs = listOf("الخزنة", "المصروفات", "الورديات والتقفيل"),
            selectedIndex = activeTab,
            onSelect = { activeTab = it }
        )

        Spacer(Modifier.height(8.dp))

        // Safe vault dashboard card
        FenlalorHeroCard(accent = FenlalorColors.emerald) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column {
                    Text(
                        "رصيد الخزنة الحالي",
                        color = FenlalorColors.textMuted,
                        fontSize = 12.sp
                    )
                    Text(
                        fmtMoney(dashboardSummary.safeBalance),
                        color = FenlalorColors.emerald,
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = 22.sp
                    )
                }

                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One button serves all three tabs: a safe movement on tab 0, an expense on
                    // tab 1, and the drawer closing on tab 2.
                    Button(
                        onClick = {
                            when (activeTab) {
                                0 -> showDepositModal = true
                                1 -> showExpenseModal = true
                                else -> showClosingModal = true
                            }
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = FenlalorColors.gold,
                            contentColor = Color(0xFF1A1002)
                        )
                    ) {
                        Text(
                            when (activeTab) {
                                0 -> "+ إيداع/سحب"
                                1 -> "+ مصروف جديد"
                                else -> "تقفيل بالدرج"
                            },
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // On tabs 0 and 1 this opens the clear-table warning for that tab's table. Tab
                    // 2 has no clear action.
                    if (activeTab < 2) {
                        OutlinedButton(
                            onClick = { showClearWarning = true },
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = FenlalorColors.rose)
                        ) {
                            Text("تقفيل بالدرج")
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(8.dp))

        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (activeTab == 0) {
                // Safe Transactions list
                if (safeTransactions.isEmpty()) {
                    item {
                        EmptyState("لا توجد حركات إيداع أو سحب في الخزنة.")
                    }
                } else {
                    // LazyColumn keys must be unique within the list. Joining the id with the
                    // syncUid keeps two rows apart when they share a local id but have different
                    // sync uids.
                    items(safeTransactions, key = { "${it.id}_${it.syncUid}" }) { tx ->
                        SafeTransactionRow(tx, scope, repo)
                    }
                }
            } else if (activeTab == 1) {
                // Expenses list
                if (expenses.isEmpty()) {
                    item {
                        EmptyState("لا توجد مصروفات يومية مسجلة.")
                    }
                } else {
                    items(expenses, key = { "${it.id}_${it.syncUid}" }) { exp ->
                        ExpenseRow(exp, scope, repo)
                    }
                }
            } else {
                // Shifts & End of day closings
                // Open / closed shifts
                item {
                    // Only the first open shift counts. The button below acts on that shift alone.
                    val openShift = activeShifts.firstOrNull { it.isOpen }
                    FenlalorCard(borderColor = FenlalorColors.cyan.copy(alpha = 0.45f)) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Column {
                                Text(
                                    if (openShift != null) "وردية مفتوحة منذ ${openShift.startTime}" else "لا توجد وردية مفتوحة",
                                    color = FenlalorColors.textPrimary,
                                    fontWeight = FontWeight.Bold
                                )
                                if (openShift != null) {
                                    Text("عهدة البداية: ${fmtMoney(openShift.startCash)}", color = FenlalorColors.cyan, fontSize = 12.sp)
                                }
                            }

                            Button(
                                onClick = {
                                    scope.launch {
                                        if (openShift == null) {
                                            // The new shift's starting cash is the safe balance as
                                            // last loaded, not a counted amount.
                                            erpRepo.openShift(dashboardSummary.safeBalance)
                                        } else {
                                            // Any exception from closeShift is dropped here. The
                                            // shift keeps its current state on screen until a
                                            // later tick. The closing figure is the shift's own
                                            // expectedCash.
                                            runCatching { erpRepo.closeShift(openShift.id, openShift.expectedCash) }
                                        }
                                    }
                                },
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = if (openShift != null) FenlalorColors.rose else FenlalorColors.emerald,
                                    contentColor = androidx.compose.ui.graphics.Color.White
                                )
                            ) {
                                Text(if (openShift != null) "إغلاق الوردية (Z)" else "فتح وردية")
                            }
                        }
                    }
                }

                // Closed shifts exclude the open one, which already has its own card at the top.
                val closedShifts = activeShifts.filter { !it.isOpen }
                if (closedShifts.isNotEmpty()) {
                    item {
                        Spacer(Modifier.height(4.dp))
                    }
                    // The "sh_" prefix keeps shift keys apart from daily-closing keys in the same
                    // list. Only the first eight closed shifts are shown, in the order listShifts
                    // returns them.
                    items(closedShifts.take(8), key = { "sh_${it.id}_${it.syncUid}" }) { shift ->
                        ShiftRow(shift, erpRepo, ctx)
                    }
                }

                // Daily closings log
                item {
                    // The header counts every loaded closing, and all of them are listed below it,
                    // with no cap like the one on shifts.
                    SectionHeader("سجل التقفيل اليومي (${dailyClosings.size})")
                }
                items(dailyClosings, key = { "${it.id}_${it.syncUid}" }) { closing ->
                    DailyClosingRow(closing)
                }
            }
        }
    }

    // ── Modals ──

    if (showDepositModal) {
        // These states are remembered inside the if block, so they are dropped when the dialog
        // closes. Reopening it starts again from "إيداع", "عام" and empty fields.
        val tx = remember { mutableStateOf("إيداع") }
        val descr = remember { mutableStateOf("عام") }
        val amt = remember { mutableStateOf("") }
        val notes = remember { mutableStateOf("") }

        AlertDialog(
            onDismissRequest = { showDepositModal = false },
            containerColor = FenlalorColors.cardElevated,
            confirmButton = {
                Button(
                    onClick = {
                        val value = amt.value.toDoubleOrNull() ?: 0.0
                        if (value > 0) {
                            scope.launch {
                                repo.recordSafeTransaction(
                                    transactionType = tx.value,
                                    description = descr.value,
                                    amount = if (tx.value == "سحب") -value else value,
                                    notes = notes.value,
                                    paymentMethod = "Safe"
                                )
                                // The dialog closes only after the repository call returns.
                                showDepositModal = false
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = FenlalorColors.gold,
                        contentColor = Color(0xFF1A1002)
                    )
                ) {
                    Text("حفظ")
                }
            },
            dismissButton = {
                OutlinedButton(onClick = { showDepositModal = false }) {
                    Text("إلغاء")
                }
            },
            title = {
                Text("حركة خزنة")
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FilterChip(
                            selected = tx.value == "إيداع",
                            onClick = { tx.value = "إيداع" },
                            label = { Text("إيداع") }
                        )
                        FilterChip(
                            selected = tx.value == "سحب",
                            onClick = { tx.value = "سحب" },
                            label = { Text("سحب") }
                        )
                    }
                    FenlalorTextField(descr.value, { descr.value = it }, label = { Text("الوصف") }, modifier = Modifier.fillMaxWidth())
                    FenlalorTextField(amt.value, { amt.value = it }, label = { Text("المبلغ") }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    FenlalorTextField(notes.value, { notes.value = it }, label = { Text("ملاحظات") }, modifier = Modifier.fillMaxWidth())
                }
            }
        )
    }

    if (showExpenseModal) {
        val descr = remember { mutableStateOf("مصروفات تشغيل") }
        val amt = remember { mutableStateOf("") }
        val notes = remember { mutableStateOf("") }

        AlertDialog(
            onDismissRequest = { showExpenseModal = false },
            containerColor = FenlalorColors.cardElevated,
            confirmButton = {
                Button(
                    onClick = {
                        val value = amt.value.toDoubleOrNull() ?: 0.0
                        if (value > 0) {
                            scope.launch {
                                repo.createExpense(
                                    description = descr.value,
                                    amount = value,
                                    notes = notes.value
                                )
                                showExpenseModal = false
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = FenlalorColors.gold,
                        contentColor = Color(0xFF1A1002)
                    )
                ) {
                    Text("حفظ المصروف")
                }
            },
            dismissButton = {
                OutlinedButton(onClick = { showExpenseModal = false }) {
                    Text("إلغاء")
                }
            },
            title = {
                Text("مصروف جديد")
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    FenlalorTextField(descr.value, { descr.value = it }, label = { Text("وصف المصروف") }, modifier = Modifier.fillMaxWidth())
                    FenlalorTextField(amt.value, { amt.value = it }, label = { Text("القيمة") }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    FenlalorTextField(notes.value, { notes.value = it }, label = { Text("ملاحظات") }, modifier = Modifier.fillMaxWidth())
                }
            }
        )
    }

    if (showClosingModal) {
        val denominations = listOf(200, 100, 50, 20, 10, 5)
        // The raw text is kept per denomination so each field shows exactly what was typed.
        // Parsing happens only when the totals are computed.
        val counts = remember { mutableStateMapOf<Int, String>() }
        val coins = remember { mutableStateOf("0") }
        val otherCash = remember { mutableStateOf("0") }
        val notes = remember { mutableStateOf("") }

        // Counted notes, plus coins and other cash, compared against the expected safe balance
        val countedCash = denominations.sumOf { it * (counts[it]?.toIntOrNull() ?: 0) }.toDouble()
        val coinsValue = coins.value.toDoubleOrNull() ?: 0.0
        val otherValue = otherCash.value.toDoubleOrNull() ?: 0.0
        val total = countedCash + coinsValue + otherValue
        // This is recomputed on every recomposition, so a tick that reloads safeBalance while the
        // dialog is open moves the difference too. With a total of 712.5 (700 in notes, 12.5 in
        // coins) against a balance of 700, diff is +12.5. A negative diff means the drawer is
        // short.
        val diff = total - dashboardSummary.safeBalance

        AlertDialog(
            onDismissRequest = { showClosingModal = false },
            containerColor = FenlalorColors.cardElevated,
            confirmButton = {
                Button(
                    onClick = {
                        scope.launch {
                            // The parts are saved separately, together with the balance they were
                            // compared against. No check is made, so a closing with every field
                            // empty or zero is still recorded.
                            erpRepo.recordDailyClosing(
                                countedCash,
                                coinsValue,
                                otherValue,
                                dashboardSummary.safeBalance,
                                notes.value
                            )
                            showClosingModal = false
                        }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = FenlalorColors.gold,
                        contentColor = Color(0xFF1A1002)
                    )
                ) {
                    Text("حفظ")
                }
            },
            dismissButton = {
                OutlinedButton(onClick = { showClosingModal = false }) {
                    Text("إلغاء")
                }
            },
            title = {
                Text("تقفيل بالدرج")
            },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(
                        "الرصيد الدفتري المتوقع: ${fmtMoney(dashboardSummary.safeBalance)}",
                        color = FenlalorColors.cyan,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        "العدّاد الفعلي: ${fmtMoney(total)} • الفرق: ${fmtMoney(diff)}",
                        color = if (abs(diff) < 1.0) FenlalorColors.emerald else FenlalorColors.amber,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The six denominations form three rows of two fields.
                    for (pair in denominations.chunked(2)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            for (denom in pair) {
                                FenlalorTextField(
                                    counts[denom] ?: "",
                                    { counts[denom] = it },
                                    modifier = Modifier.weight(1f),
                                    label = { Text("فئة $denom ج") },
                                    singleLine = true,
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                                )
                            }
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        FenlalorTextField(otherCash.value, { otherCash.value = it }, label = { Text("مبالغ أخرى") }, modifier = Modifier.weight(1f), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                        FenlalorTextField(coins.value, { coins.value = it }, label = { Text("فكة") }, modifier = Modifier.weight(1f), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    }
                    FenlalorTextField(notes.value, { notes.value = it }, label = { Text("ملاحظات") }, modifier = Modifier.fillMaxWidth())
                }
            }
        )
    }

    if (showClearWarning) {
        // Only tabs 0 and 1 can open this warning, so any tab other than 0 means the expenses
        // table. The name is passed to clearTable as written.
        val table = if (activeTab == 0) "safe_transactions" else "expenses"
        val title = if (activeTab == 0) "حركات الخزنة" else "المصروفات"
        // The count comes from the last reload, so rows written since then are not counted until
        // the next tick.
        val count = if (activeTab == 0) safeTransactions.size else expenses.size
        ClearTableWarningDialog(
            tableName = title,
            itemsCount = count,
            onDismiss = { showClearWarning = false },
            onConfirm = {
                scope.launch {
                    repo.clearTable(table)
                    // The warning stays up until clearTable returns. The emptied list then appears
                    // after the next tick.
                    showClearWarning = false
                }
            }
        )
    }
}
