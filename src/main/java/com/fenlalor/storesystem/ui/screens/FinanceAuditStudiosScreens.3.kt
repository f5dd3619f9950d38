/*
 * Shows employee commission summaries over a chosen day range and records payouts against them.
 * The list reloads on a background thread whenever the range changes or SyncCoordinator's data
 * tick moves. The totals card and the list are both derived from that one loaded list. Any
 * non-null selectedItem opens a payment dialog, which writes a salary payment through the same
 * repository and then clears the selection. The repository, the range, the loaded list and the
 * selection live in remembered state, and the load effect and the dialog both read and write it.
 */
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlalor.storesystem.data.local.EnterpriseStudiosRepository
import com.fenlalor.storesystem.data.model.CommissionSummaryItem
import com.fenlalor.storesystem.sync.SyncCoordinator
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.FenlalorHeroCard
import com.fenlalor.storesystem.ui.theme.FenlalorTextField
import com.fenlalor.storesystem.ui.theme.fmtMoney
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Recomposes on four state sources: the data tick, the range in days, the loaded list and the
 * selected item. The repository instance is remembered so it is created once per composition
 * rather than on every recomposition.
 */
@Composable
fun CommissionsScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val repo = remember { EnterpriseStudiosRepository(ctx) }
    // Collecting the tick as state makes it a LaunchedEffect key, so any bump from the sync side
    // triggers a fresh load of the summary.
    val dataTick by SyncCoordinator.dataChangedTick.collectAsState()
    // Defaults to a 30-day window, which matches the second chip in the range row.
    var rangeDays by remember { mutableIntStateOf(30) }
    var commissions by remember { mutableStateOf<List<CommissionSummaryItem>>(emptyList()) }
    var selectedItem by remember { mutableStateOf<CommissionSummaryItem?>(null) }

    // Keyed on both the tick and the range, so changing either one cancels any load still running
    // and starts a new one. The query runs on the IO dispatcher so the database call stays off the
    // main thread.
    LaunchedEffect(dataTick, rangeDays) {
        withContext(Dispatchers.IO) {
            commissions = repo.getCommissionsSummary(days = rangeDays)
        }
    }

    // The three totals are plain sums over the loaded items, and remainingDue is summed as given
    // rather than computed. For example, items earning 1000 and 500, paid 400 and 500, with 600
    // and 0 remaining, give totals of 1500, 900 and 600. An empty list gives zero for all three.
    val totalEarned = commissions.sumOf { it.totalEarned }
    val totalPaid = commissions.sumOf { it.alreadyPaid }
    val totalRemaining = commissions.sumOf { it.remainingDue }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each pair holds a day count and its chip label. The 0 entry carries the "all" label,
            // and how days = 0 is interpreted is left to getCommissionsSummary.
            val ranges = listOf(7 to "7 أيام", 30 to "30 يوم", 90 to "90 يوم", 0 to "الكل")
            items(ranges) { (days, label) ->
                rangeOptionChip(ranges, rangeDays) {
                    rangeDays = it
                }
            }
        }

        Spacer(Modifier.height(8.dp))

        // Global commissions metrics summary card
        FenlalorHeroCard(accent = FenlalorColors.gold) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(14.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Column(horizontalAlignment = Alignment.Start) {
                    Text("إجمالي العمولات", fontSize = 11.sp, color = FenlalorColors.textMuted)
                    Text(fmtMoney(totalEarned), fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = FenlalorColors.goldSoft)
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("المنصرف", fontSize = 11.sp, color = FenlalorColors.textMuted)
                    Text(fmtMoney(totalPaid), fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = FenlalorColors.emerald)
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text("المتبقي للصرف", fontSize = 11.sp, color = FenlalorColors.textMuted)
                    Text(fmtMoney(totalRemaining), fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = FenlalorColors.amber)
                }
            }
        }

        Spacer(Modifier.height(8.dp))

        // Weight makes the list take only the height left below the chips and the card, so it
        // scrolls on its own while the header stays fixed.
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (commissions.isEmpty()) {
                item {
                    emptyCommissionsContent()
                }
            } else {
                // Lazy list keys must be unique, so each empId may appear at most once in the
                // summary. A stable key also keeps row state tied to the employee when the list
                // reloads.
                items(commissions, key = { "cm_${it.empId}" }) { c ->
                    commissionItemContent(commissions, selectedItem, c)
                }
            }
        }
    }

    // Recording commission dialogue fields
    val activeC = selectedItem
    // The dialog's remembered fields sit inside this branch, so they leave the composition when
    // the selection is cleared. Reopening the dialog therefore starts fresh: the amount defaults
    // to the remaining due when that is above zero, so 600.0 becomes "600.0", and a due of 0 gives
    // an empty field.
    if (activeC != null) {
        // Reset default state variables
        var payAmount by remember { mutableStateOf(if (activeC.remainingDue > 0.0) activeC.remainingDue.toString() else "") }
        var payTitle by remember { mutableStateOf("صرف عمولات الفترة") }
        var deductFromKhazna by remember { mutableStateOf(true) }

        // Dismissing the dialog or tapping cancel only clears the selection, and nothing is
        // written.
        AlertDialog(
            onDismissRequest = { selectedItem = null },
            confirmButton = {
                Button(
                    onClick = {
                        val amount = payAmount.toDoubleOrNull() ?: 0.0
                        if (amount > 0.0) {
                            // The amount is checked before this point. Text that does not parse,
                            // or parses to zero or less such as "" or "abc", skips the write and
                            // leaves the dialog open. "12.5" is inserted as 12.5 with today's ISO
                            // date and no bank account or staff wallet.
                            scope.launch {
                                withContext(Dispatchers.IO) {
                                    try {
                                        repo.insertSalaryPayment(
                                            employeeId = activeC.empId,
                                            projectId = activeC.projectId,
                                            amount = amount,
                                            paymentDate = EnterpriseStudiosRepository.todayIso(),
                                            title = payTitle,
                                            bankAccountId = null,
                                            staffWalletId = null,
                                            deductFromMainFund = deductFromKhazna
                                        )
                                    } catch (e: Exception) {}
                                }
                                // The dialog closes only after the IO block returns, whether the
                                // insert succeeded or its exception was caught. The selection is
                                // cleared back on the main dispatcher.
                                withContext(Dispatchers.Main) { selectedItem = null }
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.emerald, contentColor = Color(0xFF04140D)),
                ) {
                    confirmButtonContent()
                }
            },
            dismissButton = {
                OutlinedButton(onClick = { selectedItem = null }) {
                    cancelButtonContent()
                }
            },
            title = { Text("صرف عمولة: " + activeC.empName, color = FenlalorColors.goldSoft, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    Text("المتبقي المستحق: " + fmtMoney(activeC.remainingDue), color = FenlalorColors.emerald, fontWeight = FontWeight.Bold)
                    // A decimal keyboard helps entry, but the field accepts any text, so the
                    // confirm handler's parse is what actually enforces a number.
                    FenlalorTextField(
                        value = payAmount,
                        onValueChange = { payAmount = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { dueFieldLabel() },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    )
                    FenlalorTextField(
                        value = payTitle,
                        onValueChange = { payTitle = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { titleFieldLabel() },
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // The checkbox value is passed straight to deductFromMainFund and defaults
                        // to checked each time the dialog opens.
                        Checkbox(checked = deductFromKhazna, onCheckedChange = { deductFromKhazna = it })
                        Text("خصم المبلغ من الخزنة الرئيسية تلقائياً", fontSize = 12.sp, color = FenlalorColors.cyan)
                    }
                }
            },
            containerColor = FenlalorColors.cardElevated,
        )
    }
}
