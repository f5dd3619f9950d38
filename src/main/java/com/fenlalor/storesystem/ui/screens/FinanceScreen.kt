/*
 * Shows the store's finance screen in Compose, with three tabs: safe movements, expenses, and
 * shifts with daily closings. FinanceScreen holds five state holders for the lists and the
 * dashboard summary, and refills them on an IO thread each time SyncCoordinator's data-changed
 * tick emits. The tab bar, the safe-balance card, the list and the four dialogs all read those
 * holders. User actions hand their work to the two repositories inside coroutines, and fresh rows
 * reach the screen through the next reload. The three card-content functions at the end each draw
 * one row of the movement, expense or closing lists.
 */
package com.fenlalor.storesystem.ui.screens

import android.widget.Toast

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.math.abs

/**
 * Finance Screen - safe transactions, expenses, shifts and daily closings
 * with a cash denomination counter.
 * Composable lambdas that capture nothing live in ComposableSingletonsFinanceScreenKt: one
 * written here would make the compiler generate a second singletons class for this file.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun FinanceScreen() {
    // The context builds both repositories and shows the toast when closing a shift fails.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one repository of each kind for as long as the screen stays composed, instead
    // of building a new one on every recomposition.
    val repo = remember { StoreRepository(ctx) }
    val erpRepo = remember { StoreErpRepository(ctx) }
    // Each new tick value re-keys the LaunchedEffect below, and that is the only path by which the
    // lists on this screen are reloaded.
    val tick by SyncCoordinator.dataChangedTick.collectAsState()

    // Held with remember rather than rememberSaveable, so the screen goes back to the safe tab
    // when the activity is recreated.
    var activeTab by remember { mutableIntStateOf(0) } // 0 = Safe, 1 = Expenses, 2 = Shifts & Reports

    // The holders are handed whole to LoadFinanceData rather than as values, which lets the loader
    // set them. Until the first load finishes, each list starts empty and shows its empty-state
    // row.
    val safeTransactions = remember { mutableStateOf<List<SafeTransactionItem>>(emptyList()) }
    val expenses = remember { mutableStateOf<List<ExpenseItem>>(emptyList()) }
    val dailyClosings = remember { mutableStateOf<List<DailyClosingItem>>(emptyList()) }
    val activeShifts = remember { mutableStateOf<List<ShiftItem>>(emptyList()) }
    // Before the first load, the balance card and the closing dialog both work from a default
    // DashboardSummary.
    val dashboardSummary = remember { mutableStateOf(DashboardSummary()) }

    // modals visibility
    val showDepositModal = remember { mutableStateOf(false) }
    val showExpenseModal = remember { mutableStateOf(false) }
    val showClosingModal = remember { mutableStateOf(false) }
    val showClearWarning = remember { mutableStateOf(false) }

    // The effect runs once on entry and again on each new tick; a new tick cancels a load that is
    // still running. withContext(Dispatchers.IO) keeps the repository reads off the main thread.
    LaunchedEffect(tick) {
        withContext(Dispatchers.IO) {
            LoadFinanceData(repo, erpRepo, safeTransactions, expenses, dailyClosings, activeShifts, dashboardSummary).run()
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
                        fmtMoney(dashboardSummary.value.safeBalance),
                        color = FenlalorColors.emerald,
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = 22.sp
                    )
                }

                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Both the action and the label follow activeTab: 0 opens the
                    // deposit/withdrawal dialog, 1 opens the expense dialog, and 2 or any other
                    // value opens the drawer-closing dialog.
                    Button(
                        onClick = {
                            when (activeTab) {
                                0 -> showDepositModal.value = true
                                1 -> showExpenseModal.value = true
                                else -> showClosingModal.value = true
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
                    // The clear-table button appears only on tabs 0 and 1, which is why the
                    // warning further down has just two tables to choose between.
                    if (activeTab < 2) {
                        OutlinedButton(
                            onClick = { showClearWarning.value = true },
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = FenlalorColors.rose),
                            content = ComposableSingletonsFinanceScreenKt.clearTableButtonContent
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(8.dp))

        // weight(1f) gives the list whatever height is left below the tabs and the hero card, so
        // only the list scrolls while the balance card stays in place.
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each tab builds its own set of items. When its list is empty, a single placeholder
            // item stands in for the rows.
            if (activeTab == 0) {
                // Safe Transactions list
                if (safeTransactions.value.isEmpty()) {
                    item(content = ComposableSingletonsFinanceScreenKt.emptySafeTransactionsItem)
                } else {
                    // LazyColumn keys must be unique within the list. Joining the id with the
                    // syncUid keeps two rows apart when they share a local id but have different
                    // sync uids. The key pieces return Any?, hence the casts to the key type. Each
                    // row is drawn by its item piece; changed = 0 lets it compare scope and index.
                    val list = safeTransactions.value
                    // The list is taken into a local value once, so the count, the keys, the
                    // content types and the rows all index the same snapshot. A row with id 7 and
                    // syncUid "a1" gets the key "7_a1".
                    items(
                        list.size,
                        FinanceScreenSafeTransactionKey({ (it as SafeTransactionItem).let { tx -> "${tx.id}_${tx.syncUid}" } }, list) as (Int) -> Any,
                        FinanceScreenSafeTransactionContentType(FinanceScreenSafeTransactionNullContentType, list)
                    ) { index ->
                        FinanceScreenSafeTransactionItem(list, scope, repo).invoke(this, index, currentComposer, 0)
                    }
                }
            } else if (activeTab == 1) {
                // Expenses list
                if (expenses.value.isEmpty()) {
                    item(content = ComposableSingletonsFinanceScreenKt.emptyExpensesItem)
                } else {
                    // Built the same way as the safe list. An expense with id 3 and syncUid "x9"
                    // gets the key "3_x9".
                    val list = expenses.value
                    items(
                        list.size,
                        FinanceScreenExpenseKey({ (it as ExpenseItem).let { exp -> "${exp.id}_${exp.syncUid}" } }, list) as (Int) -> Any,
                        FinanceScreenExpenseContentType(FinanceScreenExpenseNullContentType, list)
                    ) { index ->
                        FinanceScreenExpenseItem(list, scope, repo).invoke(this, index, currentComposer, 0)
                    }
                }
            } else {
                // Shifts & End of day closings
                // Open / closed shifts
                item {
                    // Only the first open shift in the loaded list is shown. When none is open,
                    // the card offers to open one, and the same button then closes it.
                    val openShift = activeShifts.value.firstOrNull { it.isOpen }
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
                                            // it was last loaded, not an amount the user enters.
                                            erpRepo.openShift(dashboardSummary.value.safeBalance)
                                        } else {
                                            // An exception from closeShift shows a short message.
                                            // The shift keeps its current state on screen until a
                                            // later tick. The closing cash is the safe balance as
                                            // last loaded, and today's sales are the total used
                                            // when no sale was made since the shift opened.
                                            runCatching { erpRepo.closeShift(openShift, dashboardSummary.value.safeBalance, dashboardSummary.value.todaySales) }
                                                .onFailure { Toast.makeText(ctx, "تعذر إغلاق الوردية", Toast.LENGTH_SHORT).show() }
                                        }
                                    }
                                },
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = if (openShift != null) FenlalorColors.rose else FenlalorColors.emerald,
                                    contentColor = androidx.compose.ui.graphics.Color.White
                                )
                            ) {
                                // The label and the button colour follow the same openShift test
                                // as the click, so the label always matches the action it runs.
                                Text(if (openShift != null) "إغلاق الوردية (Z)" else "فتح وردية")
                            }
                        }
                    }
                }

                // Closed shifts exclude the open one, which already has its own card at the top.
                // Only the first eight closed shifts are shown, in the order getShifts returns them.
                val closedShifts = activeShifts.value.filter { !it.isOpen }.take(8)
                // The header and the rows are added only when at least one closed shift exists, so
                // the tab shows no empty shift section.
                if (closedShifts.isNotEmpty()) {
                    item(content = ComposableSingletonsFinanceScreenKt.closedShiftsHeaderItem)
                    // The "sh_" prefix keeps shift keys apart from daily-closing keys in the same
                    // list.
                    items(
                        closedShifts.size,
                        FinanceScreenShiftKey({ (it as ShiftItem).let { sh -> "sh_${sh.id}_${sh.syncUid}" } }, closedShifts) as (Int) -> Any,
                        FinanceScreenShiftContentType(FinanceScreenShiftNullContentType, closedShifts)
                    ) { index ->
                        FinanceScreenShiftItem(closedShifts, erpRepo, ctx).invoke(this, index, currentComposer, 0)
                    }
                }

                // Daily closings log
                item {
                    // The count covers every loaded closing. Unlike the closed shifts, this list
                    // is not cut down.
                    SectionHeader("سجل التقفيل اليومي (${dailyClosings.value.size})")
                }
                // Snapshot taken for the same reason as the other lists. These keys carry no
                // prefix, unlike the "sh_" keys of the shifts above them.
                val closings = dailyClosings.value
                items(
                    closings.size,
                    FinanceScreenDailyClosingKey({ (it as DailyClosingItem).let { dc -> "${dc.id}_${dc.syncUid}" } }, closings) as (Int) -> Any,
                    FinanceScreenDailyClosingContentType(FinanceScreenDailyClosingNullContentType, closings)
                ) { index ->
                    FinanceScreenDailyClosingItem(closings).invoke(this, index, currentComposer, 0)
                }
            }
        }
    }

    // ── Modals ──

    if (showDepositModal.value) {
        // These remember calls sit inside the if, so their state is dropped when the dialog
        // closes. Each opening starts again with the deposit type, the default category and blank
        // amount and notes.
        val tx = remember { mutableStateOf("إيداع") }
        val descr = remember { mutableStateOf("عام") }
        val amt = remember { mutableStateOf("") }
        val notes = remember { mutableStateOf("") }

        // The dialog closes without saving through dismiss, cancel or a tap outside, because all
        // three only clear showDepositModal.
        AlertDialog(
            onDismissRequest = { showDepositModal.value = false },
            containerColor = FenlalorColors.cardElevated,
            confirmButton = {
                Button(
                    onClick = {
                        val value = amt.value.toDoubleOrNull() ?: 0.0
                        if (value > 0) {
                            // The amount is saved as typed: the type alone says whether it
                            // adds to or takes from the safe.
                            scope.launch {
                                // Reached only for a parsed amount above zero. "250" gives 250.0
                                // and goes on, while "", "12a", "0" and "-50" all end up at or
                                // below zero, so the click does nothing and the dialog stays open.
                                // The state holders go to the helper whole, not as strings.
                                addSafeTransaction(repo, value, tx, descr, notes, showDepositModal)
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = FenlalorColors.gold,
                        contentColor = Color(0xFF1A1002)
                    ),
                    content = ComposableSingletonsFinanceScreenKt.safeTransactionSaveButtonContent
                )
            },
            dismissButton = {
                OutlinedButton(onClick = { showDepositModal.value = false }, content = ComposableSingletonsFinanceScreenKt.safeTransactionCancelButtonContent)
            },
            title = ComposableSingletonsFinanceScreenKt.safeTransactionDialogTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // tx starts as the deposit string, and the two chips only ever set it to
                        // one of two strings, so exactly one chip is selected at any time.
                        FilterChip(
                            selected = tx.value == "إيداع",
                            onClick = { tx.value = "إيداع" },
                            label = ComposableSingletonsFinanceScreenKt.depositChipLabel
                        )
                        FilterChip(
                            selected = tx.value == "سحب",
                            onClick = { tx.value = "سحب" },
                            label = ComposableSingletonsFinanceScreenKt.withdrawalChipLabel
                        )
                    }
                    FenlalorTextField(descr.value, { descr.value = it }, label = ComposableSingletonsFinanceScreenKt.safeTransactionCategoryLabel, modifier = Modifier.fillMaxWidth())
                    FenlalorTextField(amt.value, { amt.value = it }, label = ComposableSingletonsFinanceScreenKt.safeTransactionAmountLabel, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    FenlalorTextField(notes.value, { notes.value = it }, label = ComposableSingletonsFinanceScreenKt.safeTransactionNotesLabel, modifier = Modifier.fillMaxWidth())
                }
            }
        )
    }

    if (showExpenseModal.value) {
        // As with the deposit dialog, these fields reset on every opening because they live inside
        // the if. The category starts at the operating-expenses default.
        val descr = remember { mutableStateOf("مصروفات تشغيل") }
        val amt = remember { mutableStateOf("") }
        val notes = remember { mutableStateOf("") }

        AlertDialog(
            onDismissRequest = { showExpenseModal.value = false },
            containerColor = FenlalorColors.cardElevated,
            confirmButton = {
                Button(
                    onClick = {
                        val value = amt.value.toDoubleOrNull() ?: 0.0
                        if (value > 0) {
                            scope.launch {
                                // The same rule applies as for deposits: blank, non-numeric, zero
                                // or negative amounts are ignored and the dialog stays open.
                                addExpense(repo, value, descr, notes, showExpenseModal)
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = FenlalorColors.gold,
                        contentColor = Color(0xFF1A1002)
                    ),
                    content = ComposableSingletonsFinanceScreenKt.expenseSaveButtonContent
                )
            },
            dismissButton = {
                OutlinedButton(onClick = { showExpenseModal.value = false }, content = ComposableSingletonsFinanceScreenKt.expenseCancelButtonContent)
            },
            title = ComposableSingletonsFinanceScreenKt.expenseDialogTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    FenlalorTextField(descr.value, { descr.value = it }, label = ComposableSingletonsFinanceScreenKt.expenseCategoryLabel, modifier = Modifier.fillMaxWidth())
                    FenlalorTextField(amt.value, { amt.value = it }, label = ComposableSingletonsFinanceScreenKt.expenseAmountLabel, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    FenlalorTextField(notes.value, { notes.value = it }, label = ComposableSingletonsFinanceScreenKt.expenseDetailsLabel, modifier = Modifier.fillMaxWidth())
                }
            }
        )
    }

    if (showClosingModal.value) {
        // The note values run from largest to smallest, and the count fields are laid out in that
        // order.
        val denominations = listOf(200, 100, 50, 20, 10, 5)
        // The map holds the raw text typed for each note value, keyed by that value. A missing key
        // means nothing has been typed yet, and it counts as zero.
        val counts = remember { mutableStateMapOf<Int, String>() }
        // Coins and machine/bank start at "0" rather than blank, so the total is a number from the
        // first frame.
        val coins = remember { mutableStateOf("0") }
        val machineCash = remember { mutableStateOf("0") }
        val notes = remember { mutableStateOf("") }

        // Counted notes, plus the safe's cash and coins and the machine/bank amount, compared
        // against the expected safe balance
        val countedCash = denominations.sumOf { it * (counts[it]?.toIntOrNull() ?: 0) }.toDouble()
        val coinsValue = coins.value.toDoubleOrNull() ?: 0.0
        val machineValue = machineCash.value.toDoubleOrNull() ?: 0.0
        // Worked example: counts 200→"3", 50→"2" and 10→"abc" give 600 + 100 + 0 = 700.0. With
        // coins "12.5" and machine "300", the total is 1012.5.
        val total = countedCash + coinsValue + machineValue
        // Recomputed on each recomposition, so the difference follows every keystroke. With a safe
        // balance of 1000, a total of 1012.5 gives a difference of +12.5, and a negative result
        // means less was counted than expected.
        val diff = total - dashboardSummary.value.safeBalance

        // Each edit recomposes the dialog and rebuilds the confirm lambda, so posting uses the
        // figures from the latest keystroke.
        AlertDialog(
            onDismissRequest = { showClosingModal.value = false },
            containerColor = FenlalorColors.cardElevated,
            confirmButton = {
                Button(
                    onClick = {
                        scope.launch {
                            // The helper gets the parsed numbers, not the text fields, along with
                            // the summary holder, the notes holder and the flag that controls the
                            // dialog.
                            SaveClosingAndHide(erpRepo, coinsValue, countedCash, machineValue, dashboardSummary, notes, showClosingModal).run()
                        }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = FenlalorColors.gold,
                        contentColor = Color(0xFF1A1002)
                    ),
                    content = ComposableSingletonsFinanceScreenKt.postClosingButtonContent
                )
            },
            dismissButton = {
                OutlinedButton(onClick = { showClosingModal.value = false }, content = ComposableSingletonsFinanceScreenKt.closingCancelButtonContent)
            },
            title = ComposableSingletonsFinanceScreenKt.closingDialogTitle,
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(
                        "الرصيد الدفتري المتوقع: ${fmtMoney(dashboardSummary.value.safeBalance)}",
                        color = FenlalorColors.cyan,
                        fontWeight = FontWeight.Bold
                    )
                    // The line turns green only when the absolute difference is under 1.0. A
                    // difference of 0.75 shows green, while -1.0 or 12.5 shows amber.
                    Text(
                        "العدّاد الفعلي: ${fmtMoney(total)} • الفرق: ${fmtMoney(diff)}",
                        color = if (abs(diff) < 1.0) FenlalorColors.emerald else FenlalorColors.amber,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // chunked(2) splits the six note values into three rows, [200,100], [50,20]
                    // and [10,5]. Inside each row, the two fields share the width equally through
                    // weight(1f).
                    for (pair in denominations.chunked(2)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            for (denom in pair) {
                                // A value with no entry shows as an empty field. Typed text is
                                // stored as is, and a count such as "3.5" fails toIntOrNull, so it
                                // adds nothing to the counted cash.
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
                        FenlalorTextField(machineCash.value, { machineCash.value = it }, label = ComposableSingletonsFinanceScreenKt.machineBankLabel, modifier = Modifier.weight(1f), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                        FenlalorTextField(coins.value, { coins.value = it }, label = ComposableSingletonsFinanceScreenKt.safeCashCoinsLabel, modifier = Modifier.weight(1f), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    }
                    FenlalorTextField(notes.value, { notes.value = it }, label = ComposableSingletonsFinanceScreenKt.closingNotesLabel, modifier = Modifier.fillMaxWidth())
                }
            }
        )
    }

    if (showClearWarning.value) {
        // Only tabs 0 and 1 can open this warning, so any tab other than 0 means the expenses
        // table. The name is both the table and its sync key.
        val table = if (activeTab == 0) "safe_transactions" else "expenses"
        val title = if (activeTab == 0) "حركات الخزنة" else "المصروفات"
        // The count shown in the warning comes from the list as it was last loaded.
        val count = if (activeTab == 0) safeTransactions.value.size else expenses.value.size
        ClearTableWarningDialog(
            tableName = title,
            itemsCount = count,
            onDismiss = { showClearWarning.value = false },
            onConfirm = {
                // The warning stays up until the clear returns. The emptied list then appears
                // after the next tick.
                scope.launch {
                    ClearTableConfirm(repo, table, table, showClearWarning).execute()
                }
            }
        )
    }
}

// Content of a safe movement's card: type and category, notes and date, the signed amount and a
// delete button. A deposit shows in green, any other type in red.
@Composable
internal fun ColumnScope.FinanceSafeTransactionCardContent(
    isIncome: Boolean,
    tx: SafeTransactionItem,
    scope: CoroutineScope,
    repo: StoreRepository,
) {
    // The colour and the sign come only from isIncome, which the caller decides. This function
    // never looks at transType.
    val color = if (isIncome) FenlalorColors.emerald else FenlalorColors.rose
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Column(Modifier.weight(1f)) {
            // The movement type and its category share one bold line, in the same colour as the
            // amount.
            Text("${tx.transType} • ${tx.category}", color = color, fontWeight = FontWeight.Bold)
            // Notes appear only when they are not blank, so a card without notes is one line
            // shorter.
            if (tx.notes.isNotBlank()) Text(tx.notes, color = FenlalorColors.textSecondary, fontSize = 12.sp)
            Text(tx.transDate, color = FenlalorColors.textMuted, fontSize = 11.sp)
        }
        // The stored amount is printed after the sign. A withdrawal of 150 shows "-" followed by
        // fmtMoney(150), and a deposit of 150 shows "+" followed by the same text.
        Text((if (isIncome) "+" else "-") + fmtMoney(tx.amount), color = color, fontWeight = FontWeight.ExtraBold)
        // The row leaves the list on the next tick, after the soft delete.
        IconButton(
            onClick = { scope.launch(Dispatchers.IO) { repo.deleteRecordSoft("safe_transactions", tx.id) } },
            content = ComposableSingletonsFinanceScreenKt.deleteSafeTransactionIcon
        )
    }
}

// Content of an expense's card: item, details, date and user, the amount and a delete button.
@Composable
internal fun ColumnScope.FinanceExpenseCardContent(
    exp: ExpenseItem,
    scope: CoroutineScope,
    repo: StoreRepository,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Column(Modifier.weight(1f)) {
            // The category is the expense's title line. Notes follow only when they are not blank,
            // then the date and the user.
            Text(exp.category, color = FenlalorColors.textPrimary, fontWeight = FontWeight.Bold)
            if (exp.notes.isNotBlank()) Text(exp.notes, color = FenlalorColors.textSecondary, fontSize = 12.sp)
            Text("${exp.expenseDate} • ${exp.createdBy}", color = FenlalorColors.textMuted, fontSize = 11.sp)
        }
        // An expense amount has no sign and is always shown in rose.
        Text(fmtMoney(exp.amount), color = FenlalorColors.rose, fontWeight = FontWeight.ExtraBold)
        // As with safe movements, the soft delete runs on Dispatchers.IO, and the row leaves the
        // list on the next tick.
        IconButton(
            onClick = { scope.launch(Dispatchers.IO) { repo.deleteRecordSoft("expenses", exp.id) } },
            content = ComposableSingletonsFinanceScreenKt.deleteExpenseIcon
        )
    }
}

// Content of a daily closing's card: date and difference, actual against expected, then the three
// parts as saved. The difference is green within one pound, as in the closing dialog.
@Composable
internal fun ColumnScope.FinanceDailyClosingCardContent(dc: DailyClosingItem) {
    // Every figure on this card is read from the saved closing. Nothing here is recomputed from
    // the current safe balance.
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("تقفيل ${dc.closingDate}", modifier = Modifier.weight(1f), color = FenlalorColors.gold, fontWeight = FontWeight.Bold)
            // The threshold is the same as in the closing dialog: an absolute difference under 1.0
            // is green, and anything else is amber.
            Text(
                "الفرق: ${fmtMoney(dc.diffAmount)}",
                color = if (abs(dc.diffAmount) < 1.0) FenlalorColors.emerald else FenlalorColors.amber,
                fontWeight = FontWeight.ExtraBold
            )
        }
        // The actual and expected totals are set side by side, so the difference in the header can
        // be checked against them.
        Text("الفعلي: ${fmtMoney(dc.totalActual)} • المتوقع: ${fmtMoney(dc.totalExpected)}", fontSize = 12.sp)
        Text(
            "خزينة/فكة: ${fmtMoney(dc.safeAmount)} • نقدي: ${fmtMoney(dc.cashAmount)} • الماكينة: ${fmtMoney(dc.machineAmount)}",
            color = FenlalorColors.textMuted,
            fontSize = 11.sp
        )
        // Notes appear only when they are not blank, as on the other cards.
        if (dc.notes.isNotBlank()) Text(dc.notes, color = FenlalorColors.textSecondary, fontSize = 11.sp)
    }
}
