/*
 * Shows the store's cash boxes and bank accounts next to a log of transfers between them, and
 * hosts the dialogs that add or edit an account and record a transfer. TreasuriesScreen loads both
 * lists from EnterpriseStudiosRepository on the IO dispatcher, and reloads them each time
 * SyncCoordinator's change tick moves. The lists, the selected tab and the dialog flags are
 * Compose state owned by the screen. The treasury list and the transfer-dialog flag are passed as
 * MutableState holders to helper functions, so those helpers read and write the same state. The
 * edit dialog shows whenever selectedTreasury is non-null, and the transfer dialog whenever
 * transferDialogOpen is true.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlalor.storesystem.data.local.EnterpriseStudiosRepository
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.ActivityLogItem
import com.fenlalor.storesystem.data.model.CommissionSummaryItem
import com.fenlalor.storesystem.data.model.SaleDetailItem
import com.fenlalor.storesystem.data.model.SaleItem
import com.fenlalor.storesystem.data.model.SecurityExceptionItem
import com.fenlalor.storesystem.data.model.TreasuryItem
import com.fenlalor.storesystem.data.model.TreasuryTransferItem
import com.fenlalor.storesystem.data.model.WhatsappTemplateItem
import com.fenlalor.storesystem.print.ReceiptPrinter
import com.fenlalor.storesystem.sync.SyncCoordinator
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.FenlalorHeroCard
import com.fenlalor.storesystem.ui.theme.FenlalorSegmentedTabs
import com.fenlalor.storesystem.ui.theme.FenlalorTextField
import com.fenlalor.storesystem.ui.theme.SectionHeader
import com.fenlalor.storesystem.ui.theme.StatusPill
import com.fenlalor.storesystem.ui.theme.fmtMoney
import com.fenlalor.storesystem.ui.theme.fmtQty
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The screen takes no parameters and owns all of its state, so the repository and the context both
 * come from the composition.
 */
@Composable
fun TreasuriesScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one repository for as long as the screen stays in composition, instead of
    // building a new one on every recomposition.
    val repository = remember { EnterpriseStudiosRepository(context) }
    // dataTick serves only as the LaunchedEffect key below: the code checks whether it changed and
    // never reads its value.
    val dataTick by SyncCoordinator.dataChangedTick.collectAsState()

    var selectedTab by remember { mutableIntStateOf(0) }
    // This is kept as a MutableState object rather than only a delegated var, because
    // checkTwoTreasuries and treasuriesFormContent take the holder itself. The treasuries var on the
    // next line reads and writes the same state.
    val treasuriesState = remember { mutableStateOf<List<TreasuryItem>>(emptyList()) }
    var treasuries by treasuriesState
    val transfersState = remember { mutableStateOf<List<TreasuryTransferItem>>(emptyList()) }
    val transfers by transfersState
    val selectedTreasuryState = remember { mutableStateOf<TreasuryItem?>(null) }
    var selectedTreasury by selectedTreasuryState
    // For the same reason, this holder is passed to checkTwoTreasuries, treasuriesSubmitButton and
    // treasuriesCancelButton, while transferDialogOpen mirrors it for local use.
    val transferDialogState = remember { mutableStateOf(false) }
    var transferDialogOpen by transferDialogState

    // Reload whenever the sync layer reports changed data.
    LaunchedEffect(dataTick) {
        // The effect runs on first composition and again on every tick change, and a load still
        // running is cancelled when the tick moves again. Both reads run on IO, treasuries first
        // and then transfers.
        withContext(Dispatchers.IO) {
            treasuriesLoad(repository, treasuriesState, transfersState)
        }
    }

    // Only active entries count toward the total. For example, active balances of 1000 and -200
    // plus an inactive 500 give 800. The sum is recomputed from the current list on every
    // recomposition.
    val totalAssets = treasuries.filter { it.isActive }.sumOf { it.balance }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        FenlalorHeroCard(accent = FenlalorColors.emerald) {
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text("إجمالي السيولة عبر جميع الخزائن والبنوك", color = FenlalorColors.textMuted, fontSize = 12.sp)
                Text(fmtMoney(totalAssets), color = FenlalorColors.emerald, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                Text("${treasuries.count { it.isActive }} خزينة / حساب بنكي نشط • ${transfers.size} تحويل مسجل", color = FenlalorColors.cyan, fontSize = 11.5.sp)
            }
        }

        Spacer(Modifier.height(8.dp))
        // The titles embed the current list sizes, so they update as the lists reload. Index 0 is
        // the accounts list and index 1 the transfer log, which matches the selectedTab check
        // inside the LazyColumn.
        val tabTitles = listOf(
            "الخزائن والحسابات (${treasuries.size})",
            "سجل التحويلات (${transfers.size})"
        )
        FenlalorSegmentedTabs(
            tabs = tabTitles,
            selectedIndex = selectedTab,
            onSelect = { selectedTab = it }
        )

        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A fresh TreasuryItem() opens the same dialog used for editing. The dialog picks its
            // edit or add title from id > 0, and saveTreasury receives the edited copy in either
            // case.
            Button(
                onClick = { selectedTreasury = TreasuryItem() },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002))
            ) {
                Text("+ إضافة خزينة / حساب", fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            // The state holders are passed so the helper works on the same list and dialog flag
            // the screen renders.
            Button(
                onClick = { checkTwoTreasuries(context, treasuriesState, transferDialogState) },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.emerald, contentColor = Color(0xFF04140D))
            ) {
                Text("🔄 تحويل بين الخزائن", fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }

        Spacer(Modifier.height(8.dp))
        // weight(1f) gives the list all the height left after the hero card, tabs and buttons, so
        // the list scrolls instead of pushing the column past the screen.
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (selectedTab == 0) {
                // Keys must be unique within a LazyColumn or it throws. Combining id with syncUid
                // keeps two rows apart when they share an id but differ in syncUid, and stable
                // keys keep each row's item state attached across reloads.
                items(treasuries, key = { "tr_${it.id}_${it.syncUid}" }) { t ->
                    // The main account is the first one, the first of the seeded defaults. It is
                    // marked twice: by a gold border here and by a badge beside the edit button
                    // further down.
                    val isDefault = t.id == treasuries.first().id
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        color = FenlalorColors.cardElevated,
                        shape = androidx.compose.foundation.shape.RoundedCornerShape(10.dp),
                        border = androidx.compose.foundation.BorderStroke(1.dp, if (isDefault) FenlalorColors.gold else FenlalorColors.border)
                    ) {
                        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column {
                                    Text(t.name, color = FenlalorColors.textPrimary, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                                    // A blank type shows the same fallback label that the edit
                                    // dialog uses as its starting type.
                                    Text(t.treasuryType.ifBlank { "خزينة نقدية" }, color = FenlalorColors.textMuted, fontSize = 10.5.sp)
                                }
                                // Zero counts as non-negative, so a balance of 0 shows in emerald
                                // and only values below 0 switch to cyan.
                                Text(
                                    "${fmtMoney(t.balance)} ج.م",
                                    color = if (t.balance >= 0) FenlalorColors.emerald else FenlalorColors.cyan,
                                    fontWeight = FontWeight.ExtraBold,
                                    fontSize = 15.sp
                                )
                            }
                            // The bank account line appears only when an account number is
                            // present.
                            if (t.accountNo.isNotBlank()) {
                                Text("الحساب البنكي: ${t.accountNo}", color = FenlalorColors.textMuted, fontSize = 11.sp)
                            }
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                                if (isDefault) {
                                    Surface(
                                        color = Color(0xFF072B23),
                                        shape = androidx.compose.foundation.shape.RoundedCornerShape(6.dp),
                                        border = androidx.compose.foundation.BorderStroke(1.dp, FenlalorColors.emerald)
                                    ) {
                                        Text(
                                            "رئيسية",
                                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                            color = FenlalorColors.emerald,
                                            fontSize = 10.sp
                                        )
                                    }
                                }
                                // Assigning the row's item opens the dialog below, seeded with
                                // this row's values.
                                TextButton(onClick = TreasuryEditClick(t, selectedTreasuryState)) {
                                    Text("تعديل", color = FenlalorColors.cyan, fontSize = 10.sp)
                                }
                            }
                        }
                    }
                }
            } else {
                // An empty transfer log shows one placeholder item instead of an empty list.
                if (transfers.isEmpty()) {
                    item {
                        Surface(color = FenlalorColors.cardElevated, shape = androidx.compose.foundation.shape.RoundedCornerShape(10.dp), modifier = Modifier.fillMaxWidth()) {
                            Text(
                                "لا توجد تحويلات مسجلة بين الخزائن",
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(20.dp),
                                color = FenlalorColors.textMuted,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                } else {
                    // Transfers are keyed by id alone, so each transfer id must be unique within
                    // the list.
                    items(transfers.size, key = { "ttf_${transfers[it].id}" }) { index ->
                        TreasuryTransferItemContent(transfers)(this, index)
                    }
                }
            }
        }
    }

    // The dialog exists only while selectedTreasury is non-null. Its field states use remember
    // without keys, so they are seeded from target when the dialog enters composition and dropped
    // when selectedTreasury returns to null. Cancel, dismiss and save all clear it.
    selectedTreasury?.let { target ->
        val nameState = remember { mutableStateOf(target.name) }
        var name by nameState
        val tTypeState = remember { mutableStateOf(target.treasuryType.ifBlank { "خزينة نقدية" }) }
        // The balance is edited as text and parsed back only when saving.
        val openBalanceState = remember { mutableStateOf(target.balance.toString()) }
        var openBalance by openBalanceState
        val accNoState = remember { mutableStateOf(target.accountNo) }
        var accNo by accNoState
        val notesState = remember { mutableStateOf(target.notes) }
        var notes by notesState

        // Dismissing the dialog closes it without saving. The title shows edit wording for items
        // whose id is above 0 and add wording otherwise.
        AlertDialog(
            onDismissRequest = { selectedTreasury = null },
            confirmButton = {
                // A blank name saves nothing and leaves the dialog open.
                Button(onClick = {
                    submitIfNotBlank(scope, nameState, repository, target, tTypeState, openBalanceState, accNoState, notesState, selectedTreasuryState)
                }, colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002))) {
                    Text("حفظ")
                }
            },
            dismissButton = {
                OutlinedButton(onClick = { selectedTreasury = null }) { Text("إلغاء") }
            },
            title = { Text(if (target.id > 0) "تعديل خزينة / حساب" else "إضافة خزينة / حساب بنكي", color = FenlalorColors.goldSoft, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    FenlalorTextField(value = name, onValueChange = { name = it }, modifier = Modifier.fillMaxWidth(), label = { Text("الاسم (مثل: الخزينة الرئيسية، بنك مصر...)", fontSize = 11.sp) }, singleLine = true)
                    // There are four fixed types, and the first one is the same fallback used for
                    // blank types.
                    val types = listOf("خزينة نقدية", "درج نقدية", "حساب بنكي", "محفظة إلكترونية")
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // A chip is selected by plain string equality with tType. A stored type
                        // outside this list highlights no chip but is saved unchanged unless a
                        // chip is tapped.
                        items(types.size, key = TreasuryTypeChipKey({ it!! }, types), contentType = TreasuryTypeChipContentType(TreasuryTypeChipNullContentType, types)) { i ->
                            TreasuryTypeChipItem(types, tTypeState)(this, i)
                        }
                    }
                    // The decimal keyboard only hints at the input; the text can still fail to
                    // parse, and the save step handles that case.
                    FenlalorTextField(value = openBalance, onValueChange = { openBalance = it }, modifier = Modifier.fillMaxWidth(), label = { Text("الرصيد الافتتاحي (ج.م)", fontSize = 11.sp) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    FenlalorTextField(value = accNo, onValueChange = { accNo = it }, modifier = Modifier.fillMaxWidth(), label = { Text("رقم الحساب البنكي (اختياري)", fontSize = 11.sp) }, singleLine = true)
                    FenlalorTextField(value = notes, onValueChange = { notes = it }, modifier = Modifier.fillMaxWidth(), label = { Text("ملاحظات إضافية", fontSize = 11.sp) })
                }
            },
            containerColor = FenlalorColors.cardElevated
        )
    }

    // The transfer dialog stays composed while the flag is true, and its form state is created
    // fresh each time it opens.
    if (transferDialogOpen) {
        // Source and destination default to the first two treasuries in list order. With one
        // entry, toT starts null; with none, both start null. Unkeyed remember seeds these once
        // per opening.
        val fromT = remember { mutableStateOf(treasuries.firstOrNull()) }
        val toT = remember { mutableStateOf(treasuries.getOrNull(1)) }
        val transAmt = remember { mutableStateOf("") }
        val transNote = remember { mutableStateOf("") }

        // Confirm, dismiss and the form are helper functions that share these MutableState
        // holders, so the values the form edits are the ones treasuriesSubmitButton reads.
        AlertDialog(
            onDismissRequest = { transferDialogOpen = false },
            confirmButton = { treasuriesSubmitButton(scope, repository, context, fromT, toT, transAmt, transNote, transferDialogState) },
            dismissButton = { treasuriesCancelButton(transferDialogState) },
            title = { Text("🔄 تحويل نقدي بين خزينتين", color = FenlalorColors.goldSoft, fontWeight = FontWeight.Bold) },
            text = { treasuriesFormContent(treasuriesState, fromT, toT, transAmt, transNote) },
            containerColor = FenlalorColors.cardElevated
        )
    }
}

/** Body of one transfer card in the transfer log (TreasuryTransferItemContent). */
@Composable
internal fun TransferCardBody(tf: TreasuryTransferItem) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(tf.transDate, color = FenlalorColors.textMuted, fontSize = 10.sp)
            Text("${fmtMoney(tf.amount)} ج.م", color = FenlalorColors.emerald, fontWeight = FontWeight.ExtraBold)
        }
        // The source account is shown in red and the destination in
        // emerald, so the direction of the money is clear from colour
        // alone.
        Text("من: ${tf.fromName}", color = FenlalorColors.red, fontSize = 11.sp)
        Text("إلى: ${tf.toName}", color = FenlalorColors.emerald, fontSize = 11.sp)
        if (tf.notes.isNotBlank()) Text("ملاحظة: ${tf.notes}", color = FenlalorColors.textMuted, fontSize = 10.sp)
    }
}

/*
 * Builds the treasury-transfer part of a finance screen: two rows of treasury chips for the source
 * and the destination, amount and note fields, and submit and cancel buttons. All data lives in
 * Compose MutableState holders that the caller passes in. The small read and set helpers only
 * unwrap or assign those values. A shared boolean flag is set true by the two-treasury check and
 * false by the cancel button. Repository work runs in coroutines launched on the caller's scope,
 * so each click handler returns at once.
 */
/**
 * Reading the value inside a composable makes that composable recompose whenever the value
 * changes.
 */
private fun readInt(state: MutableIntState): Int = state.intValue

private fun readTreasuries(state: MutableState<List<TreasuryItem>>): List<TreasuryItem> = state.value

private fun readTransfers(state: MutableState<List<TreasuryTransferItem>>): List<TreasuryTransferItem> = state.value

private fun readSelectedTreasury(state: MutableState<TreasuryItem?>): TreasuryItem? = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// A transfer needs at least two treasuries; otherwise only a toast is shown.
private fun checkTwoTreasuries(context: Context, treasuries: MutableState<List<TreasuryItem>>, showTransfer: MutableState<Boolean>) {
    // The size is read at click time. With zero or one treasury the flag is left as it was, not
    // reset to false.
    if (readTreasuries(treasuries).size < 2) {
        Toast.makeText(context, "يلزم وجود خزينتين على الأقل", Toast.LENGTH_SHORT).show()
    } else setFlag(showTransfer, true)
}

private fun readName(state: MutableState<String>): String = state.value

private fun readType(state: MutableState<String>): String = state.value

private fun readBalance(state: MutableState<String>): String = state.value

private fun readAccountNo(state: MutableState<String>): String = state.value

private fun readNotes(state: MutableState<String>): String = state.value

private fun submitIfNotBlank(scope: CoroutineScope, name: MutableState<String>, repository: EnterpriseStudiosRepository, item: TreasuryItem, type: MutableState<String>, balance: MutableState<String>, accountNo: MutableState<String>, notes: MutableState<String>, editing: MutableState<TreasuryItem?>) {
    // isBlank treats whitespace-only text such as "  " as empty, so nothing is launched in that
    // case.
    if (readName(name).isBlank()) return
    // The holders themselves are passed on, not snapshots of their values. The first text state is
    // also handed over together with the four others and the dialog's selection.
    scope.launch { submitTransferRequest(repository, item, name, type, balance, accountNo, notes, editing) }
}

// Saves the treasury dialog's fields onto item and closes the dialog (editing is its selection).
private suspend fun submitTransferRequest(repository: EnterpriseStudiosRepository, item: TreasuryItem, name: MutableState<String>, type: MutableState<String>, balance: MutableState<String>, accountNo: MutableState<String>, notes: MutableState<String>, editing: MutableState<TreasuryItem?>) {
    withContext(Dispatchers.IO) {
        // The name and account number are trimmed, and notes are stored as
        // typed. If the balance fails to parse, the old balance is kept:
        // "1500.5" saves 1500.5, while "" or "1,500" leaves item.balance
        // unchanged.
        repository.saveTreasury(item.copy(
            name = readName(name).trim(),
            treasuryType = readType(type),
            balance = readBalance(balance).toDoubleOrNull() ?: item.balance,
            accountNo = readAccountNo(accountNo).trim(),
            notes = readNotes(notes)
        ))
    }
    // This line runs after the IO write returns, back on the scope's context,
    // so the dialog closes only once saveTreasury has finished.
    editing.value = null
}

private fun readFromTreasury(state: MutableState<TreasuryItem?>): TreasuryItem? = state.value

private fun readToTreasury(state: MutableState<TreasuryItem?>): TreasuryItem? = state.value

private fun readAmount(state: MutableState<String>): String = state.value

private fun readNote(state: MutableState<String>): String = state.value

private fun setAmount(state: MutableState<String>, text: String) { state.value = text }

private fun setNote(state: MutableState<String>, text: String) { state.value = text }

// Records the transfer and shows the repository's message. The dialog flag is cleared only when the
// transfer succeeded; a refused transfer (same treasury, amount not above zero) leaves it open.
private suspend fun submitTransferAmount(repository: EnterpriseStudiosRepository, fromTreasury: TreasuryItem, toTreasury: TreasuryItem, amount: Double, note: MutableState<String>, context: Context, showTransfer: MutableState<Boolean>) {
    val result = withContext(Dispatchers.IO) { repository.transferBetweenTreasuries(fromTreasury, toTreasury, amount, readNote(note)) }
    result.onSuccess {
        Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
        setFlag(showTransfer, false)
    }.onFailure {
        Toast.makeText(context, it.message, Toast.LENGTH_SHORT).show()
    }
}

@Composable
private fun treasuriesFormContent(treasuries: MutableState<List<TreasuryItem>>, fromSelection: MutableState<TreasuryItem?>, toSelection: MutableState<TreasuryItem?>, amount: MutableState<String>, note: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("السحب من:", color = FenlalorColors.rose, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The list is read inside the row's content lambda, and items(list.size) builds one
            // chip per index of the current treasury list.
            val list = readTreasuries(treasuries)
            // Every chip in this row gets the source-selection holder, so this row only drives the
            // "from" choice.
            items(list.size, key = FromTreasuryChipKey({ (it as TreasuryItem).id }, list), contentType = FromTreasuryChipContentType(FromTreasuryChipNullContentType, list)) { i ->
                FromTreasuryChipItem(list, fromSelection)(this, i)
            }
        }
        Text("الإيداع في:", color = FenlalorColors.emerald, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            val list = readTreasuries(treasuries)
            // This row reads the same list but passes the destination holder. The same treasury
            // can therefore be picked on both sides.
            items(list.size, key = ToTreasuryChipKey({ (it as TreasuryItem).id }, list), contentType = ToTreasuryChipContentType(ToTreasuryChipNullContentType, list)) { i ->
                ToTreasuryChipItem(list, toSelection)(this, i)
            }
        }
        val amountText = readAmount(amount)
        // A decimal keyboard only shapes what is typed; the field still holds any string, so the
        // amount is parsed only on submit.
        val options = KeyboardOptions(keyboardType = KeyboardType.Decimal)
        val amountModifier = Modifier.fillMaxWidth()
        // The raw text goes straight to setAmount with no validation while typing.
        FenlalorTextField(value = amountText, onValueChange = { text -> setAmount(amount, text) }, modifier = amountModifier, label = ComposableSingletonsFinanceAuditStudiosScreens.lambda188963175, keyboardOptions = options)
        val noteText = readNote(note)
        val noteModifier = Modifier.fillMaxWidth()
        FenlalorTextField(value = noteText, onValueChange = { text -> setNote(note, text) }, modifier = noteModifier, label = ComposableSingletonsFinanceAuditStudiosScreens.lambda63268802)
    }
}

@Composable
private fun treasuriesSubmitButton(scope: CoroutineScope, repository: EnterpriseStudiosRepository, context: Context, fromSelection: MutableState<TreasuryItem?>, toSelection: MutableState<TreasuryItem?>, amount: MutableState<String>, note: MutableState<String>, showTransfer: MutableState<Boolean>) {
    // The lambda captures the holders, so submitTransfer reads the selections and amount as they
    // are at the moment of the click.
    Button(
        onClick = { submitTransfer(scope, fromSelection, toSelection, amount, repository, note, context, showTransfer) },
        colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.emerald, contentColor = Color(0xFF04140D)),
        content = ComposableSingletonsFinanceAuditStudiosScreens.lambda1292770746
    )
}

private fun submitTransfer(scope: CoroutineScope, fromSelection: MutableState<TreasuryItem?>, toSelection: MutableState<TreasuryItem?>, amount: MutableState<String>, repository: EnterpriseStudiosRepository, note: MutableState<String>, context: Context, showTransfer: MutableState<Boolean>) {
    val fromTreasury = readFromTreasury(fromSelection)
    val toTreasury = readToTreasury(toSelection)
    val parsedAmount = readAmount(amount).toDoubleOrNull()
    // A null amount becomes 0.0, so an unparsable amount is still submitted, as zero.
    val transferAmount = (parsedAmount ?: 0.0).toDouble()
    // If either treasury is unselected the click does nothing and shows no message.
    if (fromTreasury != null && toTreasury != null) {
        scope.launch { submitTransferAmount(repository, fromTreasury, toTreasury, transferAmount, note, context, showTransfer) }
    }
}

@Composable
private fun treasuriesCancelButton(showTransfer: MutableState<Boolean>) {
    // Only the flag is cleared; the selections, amount and note keep their values in their states.
    OutlinedButton(onClick = { setFlag(showTransfer, false) }, content = ComposableSingletonsFinanceAuditStudiosScreens.lambda1627403745)
}

/*
 * Shows employee commission summaries over a chosen day range and records payouts against them.
 * The list reloads on a background thread whenever the range changes or SyncCoordinator's data
 * tick moves. The totals card and the list are both derived from that one loaded list. Any
 * non-null selectedItem opens a payment dialog, which records a commission payout through the same
 * repository and then clears the selection. The repository, the range, the loaded list and the
 * selection live in remembered state, and the load effect and the dialog both read and write it.
 */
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
    val rangeDaysState = remember { mutableIntStateOf(30) }
    val rangeDays by rangeDaysState
    var commissions by remember { mutableStateOf<List<CommissionSummaryItem>>(emptyList()) }
    // The holder itself goes to the rows and to payCommission, which set and clear it.
    val payingItem = remember { mutableStateOf<CommissionSummaryItem?>(null) }
    var selectedItem by payingItem

    // Keyed on both the tick and the range, so changing either one cancels any load still running
    // and starts a new one. The query runs on the IO dispatcher so the database call stays off the
    // main thread.
    LaunchedEffect(dataTick, rangeDays) {
        withContext(Dispatchers.IO) {
            commissions = repo.getCommissionSummaries(rangeDays)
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
            // and how days = 0 is interpreted is left to getCommissionSummaries.
            val ranges = listOf(7 to "7 أيام", 30 to "30 يوم", 90 to "90 يوم", 0 to "الكل")
            items(ranges.size, key = RangeKeyLambda({ (it as Pair<*, *>).first!! }, ranges), contentType = RangeContentTypeLambda(RangeNullContentType, ranges)) { index ->
                RangeChipItem(index, ranges, rangeDaysState)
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
                item(content = ComposableSingletonsFinanceAuditStudiosScreens.lambda1995095431)
            } else {
                // Lazy list keys must be unique, so each empId may appear at most once in the
                // summary. A stable key also keeps row state tied to the employee when the list
                // reloads.
                items(commissions.size, key = CommissionKeyLambda({ "cm_${(it as CommissionSummaryItem).empId}" }, commissions), contentType = CommissionContentTypeLambda(CommissionNullContentType, commissions)) { index ->
                    CommissionItemRow(index, commissions, payingItem)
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
        val notes = remember { mutableStateOf("صرف عمولات الفترة") }
        var payTitle by notes
        val dedSafe = remember { mutableStateOf(true) }
        var deductFromKhazna by dedSafe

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
                            // leaves the dialog open. "12.5" is paid as 12.5, and payCommission
                            // closes the dialog once the payout is written.
                            scope.launch {
                                payCommission(ctx, repo, activeC, amount, notes, dedSafe, payingItem)
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.emerald, contentColor = Color(0xFF04140D)),
                    content = ComposableSingletonsFinanceAuditStudiosScreens.lambda141905947,
                )
            },
            dismissButton = {
                OutlinedButton(onClick = { selectedItem = null }, content = ComposableSingletonsFinanceAuditStudiosScreens.lambda2041240010)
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
                        label = ComposableSingletonsFinanceAuditStudiosScreens.lambda2103439324,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    )
                    FenlalorTextField(
                        value = payTitle,
                        onValueChange = { payTitle = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = ComposableSingletonsFinanceAuditStudiosScreens.lambda1011228947,
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // The checkbox value is passed straight to payCommission's deductSafe and
                        // defaults to checked each time the dialog opens.
                        Checkbox(checked = deductFromKhazna, onCheckedChange = { deductFromKhazna = it })
                        Text("خصم المبلغ من الخزنة الرئيسية تلقائياً", fontSize = 12.sp, color = FenlalorColors.cyan)
                    }
                }
            },
            containerColor = FenlalorColors.cardElevated,
        )
    }
}

/** Body of one commission card (CommissionItemRow): earnings, payouts and the pay button. */
@Composable
internal fun CommissionItemContent(item: CommissionSummaryItem, payingItem: MutableState<CommissionSummaryItem?>) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column {
                Text(item.empName, color = FenlalorColors.textPrimary, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                Text("${item.role} • نسبة العمولة ${fmtQty(item.commRate)}%", color = FenlalorColors.textMuted, fontSize = 10.5.sp)
            }
            Text("المتبقي: ${fmtMoney(item.remainingDue)}", color = FenlalorColors.amber, fontWeight = FontWeight.ExtraBold, fontSize = 13.sp)
        }
        Text("المبيعات ${fmtMoney(item.salesVolume)} • عمولة ${fmtMoney(item.salesComm)}", color = FenlalorColors.textSecondary, fontSize = 11.sp)
        Text("الصيانة ${item.maintTickets} جهاز • عمولة ${fmtMoney(item.maintComm)}", color = FenlalorColors.textSecondary, fontSize = 11.sp)
        Text("المنصرف: ${fmtMoney(item.alreadyPaid)}", color = FenlalorColors.emerald, fontSize = 11.sp)
        Button(
            onClick = { payingItem.value = item },
            colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002)),
            content = ComposableSingletonsFinanceAuditStudiosScreens.lambda940015044
        )
    }
}

/*
 * Shows a three-tab screen for tax invoicing, security auditing and WhatsApp templates. One
 * LaunchedEffect loads the tax settings, sales, security exceptions, activity logs and templates
 * from three repositories whenever the sync tick changes. The tabs render those lists from Compose
 * state. Three nullable state holders drive the dialogs, each shown when its value is non-null and
 * closed by setting it back to null: the ETA invoice preview, the template editor and the WhatsApp
 * composer. Writes run on Dispatchers.IO through coroutineScope, and toasts and dialog state
 * changes go back to the main thread.
 */
/**
 * Takes no parameters and builds its repositories from the local context, so every entry into
 * composition opens its own repository instances.
 */
@Composable
fun EtaAndSecurityScreen() {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // The remember calls keep each repository for as long as this composable stays in composition,
    // so recomposition does not construct new ones.
    val repo = remember { StoreRepository(context) }
    val erpRepo = remember { StoreErpRepository(context) }
    val studiosRepo = remember { EnterpriseStudiosRepository(context) }

    // Reload whenever synced data changes.
    val dataChangedTick by SyncCoordinator.dataChangedTick.collectAsState()
    // Tab index: 0 is the ETA tab, 1 the security tab, and every other value falls through to the
    // WhatsApp tab in the when below.
    var selectedTab by remember { mutableIntStateOf(0) }
    
    // Configurations state
    // The holders themselves go to the loader, the ETA card and the print and share helpers.
    val etaRin = remember { mutableStateOf(erpRepo.getSetting("eta_rin", "")) }
    // These initial reads run on the main thread during the first composition. They give the
    // fields values straight away, before the LaunchedEffect replaces them with a fresh read on
    // IO.
    val etaActivityCode = remember { mutableStateOf(erpRepo.getSetting("eta_activity_code", "4741")) }
    val storeCompanyName = remember { mutableStateOf(erpRepo.getSetting("company_name", "متجر الواحة")) }
    
    // Lists state
    val salesState = remember { mutableStateOf<List<SaleItem>>(emptyList()) }
    val sales by salesState
    // All four lists start empty, so before the first load completes each tab shows its empty
    // state (the WhatsApp tab shows just the new-template button), and the tab counters read 0.
    val exceptionsState = remember { mutableStateOf<List<SecurityExceptionItem>>(emptyList()) }
    val exceptions by exceptionsState
    val logsState = remember { mutableStateOf<List<ActivityLogItem>>(emptyList()) }
    val logs by logsState
    val templatesState = remember { mutableStateOf<List<WhatsappTemplateItem>>(emptyList()) }
    val templates by templatesState
    
    // Dialog for ETA invoice print
    val etaInvoiceDialogState = remember { mutableStateOf<Pair<SaleItem, List<SaleDetailItem>>?>(null) }
    var etaInvoiceDialog by etaInvoiceDialogState
    
    // Template editor dialog
    val templateDialogState = remember { mutableStateOf<WhatsappTemplateItem?>(null) }
    var templateDialog by templateDialogState
    
    // Dialog for Sending WhatsApp
    val whatsappDialogState = remember { mutableStateOf<WhatsappTemplateItem?>(null) }
    var whatsappDialog by whatsappDialogState

    // Keyed on dataChangedTick, so this runs once on first composition and again each time the
    // tick emits a new value. A new tick cancels a load still in progress and starts over.
    LaunchedEffect(dataChangedTick) {
        // Every setting and list is read on the IO dispatcher, and the state vars are assigned
        // from there. Each assignment replaces a whole list, so the UI never sees one that is only
        // partly filled.
        withContext(Dispatchers.IO) {
            // Reloading also overwrites the fiscal text fields. Unsaved edits to the RIN or
            // activity code are lost when the tick changes. The templates list is reassigned
            // only here, so a save or delete in the WhatsApp tab shows up only after the tick
            // changes again.
            loadEtaAndSecurity(erpRepo, repo, studiosRepo, etaRin, etaActivityCode, storeCompanyName, salesState, exceptionsState, logsState, templatesState)
        }
    }

    // Tabs sit at the top. Each branch below uses weight(1f) on its LazyColumn so the list fills
    // the height left under the tabs and spacer.
    Column(
        modifier = Modifier.fillMaxSize().padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The counters come from the current list sizes, for example 3 exceptions gives the label
        // "الرقابة (3)".
        FenlalorSegmentedTabs(
            tabs = listOf(
                "ضرائب ETA",
                "الرقابة (${exceptions.size})",
                "واتساب (${templates.size})"
            ),
            selectedIndex = selectedTab,
            onSelect = { selectedTab = it }
        )
        Spacer(Modifier.height(8.dp))
        
        when (selectedTab) {
            0 -> { // ETA Tax Integration Tab
                // The fiscal settings card and the sales list scroll together in one LazyColumn.
                LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Fiscal Profile Parameters Card
                    item {
                        FenlalorHeroCard(accent = FenlalorColors.blue) {
                            // The RIN and the activity code, saved as eta_rin and
                            // eta_activity_code.
                            EtaInvoiceCardContent(coroutineScope, erpRepo, context, etaRin, etaActivityCode)
                        }
                    }
                    
                    // List of Official Invoices Sent / Ready
                    item {
                        SectionHeader(
                            title = "فواتير البيع وإصدار فواتير الضريبة الإلكترونية",
                            subtitle = "أحدث فواتير المبيعات بالمخزن الجاهزة للإصدار كفاتورة ضريبية رسمية ETA",
                            color = FenlalorColors.cyan
                        )
                    }
                    // A single empty-state row replaces the list when there are no sales.
                    if (sales.isEmpty()) {
                        item(content = ComposableSingletonsFinanceAuditStudiosScreens.lambda139336016)
                    } else {
                        // The key joins id and syncUid, so rows stay distinct as long as that pair
                        // is unique. LazyColumn throws on duplicate keys.
                        items(sales, key = { "eta_${it.id}_${it.syncUid}" }) { sale ->
                            // Tapping an invoice loads its lines on IO and then opens the tax
                            // preview with them.
                            FenlalorCard(modifier = Modifier.clickable(onClick = EtaPreviewLoader(coroutineScope, sale, repo, etaInvoiceDialogState))) {
                                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                        Text("فاتورة بيع رقم #${sale.id} — ${sale.productName}", modifier = Modifier.weight(1f), color = FenlalorColors.textPrimary, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                                        Text(fmtMoney(sale.total), color = FenlalorColors.emerald, fontWeight = FontWeight.ExtraBold)
                                    }
                                    Text("التاريخ: ${sale.saleDate} • طريقة الدفع: ${sale.paymentMethod}", color = FenlalorColors.textMuted, fontSize = 11.sp)
                                }
                            }
                        }
                    }
                }
            }
            // Shows security exceptions first and the activity log after them, in one scrolling
            // list.
            1 -> { // Security exceptions and audit log tab
                LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    item {
                        SectionHeader(
                            title = "رادار المخالفات والاستثناءات التلقائي",
                            subtitle = "${exceptions.size} تنبيه رقابي",
                            color = FenlalorColors.rose
                        )
                    }
                    if (exceptions.isEmpty()) {
                        item(content = ComposableSingletonsFinanceAuditStudiosScreens.lambda632882617)
                    } else {
                        // Exceptions have no key, so their rows are identified by position in the
                        // list.
                        items(exceptions) { err ->
                            // High severity ("عالي") gets a rose border and pill, the rest amber.
                            val tone = if (err.severity == "عالي") FenlalorColors.rose else FenlalorColors.amber
                            FenlalorCard(borderColor = tone.copy(alpha = 0.5f)) {
                                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                        Text(err.category, color = tone, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                                        StatusPill(err.severity, tone)
                                    }
                                    Text(err.title, color = FenlalorColors.textPrimary, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                                    Text(err.detail, color = FenlalorColors.textMuted, fontSize = 11.sp)
                                }
                            }
                        }
                    }
                    
                    item {
                        SectionHeader(
                            title = "سجل التدقيق والعمليات الأمنية (Audit Log)",
                            subtitle = "آخر ${logs.size} إجراء",
                            color = FenlalorColors.cyan
                        )
                    }
                    if (logs.isEmpty()) {
                        item(content = ComposableSingletonsFinanceAuditStudiosScreens.lambda1310761296)
                    } else {
                        // Log rows are keyed by id alone, so two logs with the same id would break
                        // the list.
                        items(logs.size, key = EtaAndSecurityKeySelector({ "lg_${it.id}" }, logs), contentType = EtaAndSecurityContentTypeSelector(EtaAndSecurityNullKey, logs)) { index ->
                            EtaAndSecurityActivityLogItem(logs)(this, index)
                        }
                    }
                }
            }
            else -> { // WhatsApp Messaging & Templates Tab
                // Opens the editor with a default WhatsappTemplateItem. The editor treats any id
                // that is not above 0 as a new template.
                Button(
                    onClick = { templateDialog = WhatsappTemplateItem() },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.emerald, contentColor = Color(0xFF04140D))
                ) {
                    Text("+ قالب جديد")
                }
                Spacer(Modifier.height(8.dp))

                LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Unlike the other tabs, no empty-state row is added here, so an empty
                    // template list shows only the button above.
                    // Each card sends (opens the composer), edits (opens the editor) or deletes on
                    // IO; the visible list updates through the next tick reload.
                    items(templates.size, key = EtaAndSecurityKeySelector({ "wa_${it.id}" }, templates), contentType = EtaAndSecurityContentTypeSelector(EtaAndSecurityNullKey, templates)) { index ->
                        EtaAndSecurityTemplateItem(templates, coroutineScope, studiosRepo, whatsappDialogState, templateDialogState)(this, index)
                    }
                }
            }
        }
    }

    // --- DIALOGS RENDERING ---
    
    // 1. ETA invoice preview dialog
    if (etaInvoiceDialog != null) {
        // The non-null assertion holds because the if above already checked etaInvoiceDialog in
        // the same composition pass.
        val (sale, details) = etaInvoiceDialog!!
        // Treats the total as tax-inclusive. For example, a total of 114.0 gives a net of 100.0
        // and tax of 14.0, and a total of 50.0 gives about 43.86 net and 6.14 tax.
        val salesNet = sale.total / 1.14 // Total includes 14% tax
        val taxAmt = sale.total - salesNet
        
        // Print builds the A4 tax invoice HTML and hands it to the print manager; share sends the
        // ETA JSON document. Both close the dialog.
        AlertDialog(
            onDismissRequest = { etaInvoiceDialog = null },
            containerColor = FenlalorColors.cardElevated,
            title = {
                Text("فاتورة ضريبية ETA — INV-${sale.id}", color = FenlalorColors.goldSoft, fontWeight = FontWeight.Bold)
            },
            text = {
                // Shows the current etaRin state, which may be edited text that has not been
                // saved yet. The printed invoice uses the same state.
                EtaTaxSummary(salesNet, taxAmt, sale, etaRin)
            },
            confirmButton = {
                Button(
                    onClick = { printEtaTaxInvoice(sale, details, context, storeCompanyName, etaRin, etaActivityCode, etaInvoiceDialogState) },
                    colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.blue, contentColor = Color.White),
                    content = ComposableSingletonsFinanceAuditStudiosScreens.lambda842270410
                )
            },
            dismissButton = {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedButton(
                        onClick = { shareEtaJsonDocument(sale, details, context, etaRin, storeCompanyName, etaActivityCode, etaInvoiceDialogState) },
                        content = ComposableSingletonsFinanceAuditStudiosScreens.lambda1017531422
                    )
                    // Closes the dialog without printing.
                    TextButton(onClick = { etaInvoiceDialog = null }, content = ComposableSingletonsFinanceAuditStudiosScreens.lambda1719622889)
                }
            }
        )
    }

    // 2. WhatsApp template editor dialog
    val editedTemplate = templateDialog
    // Copies the delegated state into a local val so Kotlin can smart-cast it. Smart casts do not
    // work on delegated properties.
    if (editedTemplate != null) {
        // remember has no key here. The state is created when this block enters composition and
        // discarded when templateDialog goes null, so each open starts from the chosen template's
        // values.
        val titleState = remember { mutableStateOf(editedTemplate.title) }
        var templateTitle by titleState
        // A blank category falls back to one of the five chip values, so a new template always
        // starts with one chip highlighted.
        val categoryState = remember { mutableStateOf(editedTemplate.category.ifBlank { "عروض" }) }
        val bodyState = remember { mutableStateOf(editedTemplate.body) }
        var templateBody by bodyState

        // The title picks edit mode when the template id is above 0 and new mode otherwise. Both
        // cases save through the same repository call.
        AlertDialog(
            onDismissRequest = { templateDialog = null },
            containerColor = FenlalorColors.cardElevated,
            title = {
                Text(
                    if (editedTemplate.id > 0L) "تعديل قالب واتساب" else "قالب واتساب جديد",
                    color = FenlalorColors.goldSoft,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    FenlalorTextField(
                        value = templateTitle,
                        onValueChange = { templateTitle = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("عنوان القالب") },
                        singleLine = true
                    )
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Tapping a chip sets the category, and the matching chip shows selected. A
                        // stored category outside these five highlights no chip but is kept unless
                        // another chip is tapped.
                        val cats = listOf("صيانة", "أقساط", "عروض", "شحن", "عام")
                        items(cats.size, contentType = EtaAndSecurityContentTypeSelector(EtaAndSecurityNullKey, cats)) { index ->
                            EtaAndSecurityCategoryChip(cats, categoryState)(this, index)
                        }
                    }
                    FenlalorTextField(
                        value = templateBody,
                        onValueChange = { templateBody = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("نص الرسالة") },
                        singleLine = false,
                        minLines = 5
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        // A blank title or body saves nothing and leaves the editor open.
                        saveWhatsappTemplate(coroutineScope, titleState, bodyState) {
                            // The copy keeps the original id and other fields and replaces only
                            // title, category and body; the repository trims title and body.
                            withContext(Dispatchers.IO) {
                                SaveTemplateAction(studiosRepo, editedTemplate, titleState, categoryState, bodyState)
                            }
                            // Runs on the main-thread scope after the IO save returns, so the
                            // editor stays open until the write finishes. If the save throws, it
                            // stays open.
                            templateDialog = null
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.emerald, contentColor = Color(0xFF04140D))
                ) {
                    Text("حفظ القالب")
                }
            },
            dismissButton = {
                OutlinedButton(onClick = { templateDialog = null }) {
                    Text("إلغاء")
                }
            }
        )
    }

    // 3. WhatsApp Message Composition Dialog
    if (whatsappDialog != null) {
        // Like the ETA dialog, the assertion holds because of the null check just above.
        val tpl = whatsappDialog!!
        // These fields start empty each time the composer opens, because the block leaves
        // composition when whatsappDialog is cleared.
        val phoneState = remember { mutableStateOf("") }
        var whatsappPhone by phoneState
        var customerName by remember { mutableStateOf("") }
        var deviceName by remember { mutableStateOf("") }
        var amount by remember { mutableStateOf("") }
        // Fill the template placeholders, falling back to generic words when a field is blank
        val message = tpl.body
            .replace("{العميل}", customerName.ifBlank { "العميل الكريم" })
            .replace("{الجهاز}", deviceName.ifBlank { "الجهاز" })
            .replace("{المبلغ}", amount.ifBlank { "0" })

        // The message is rebuilt on every recomposition from the template body and the current
        // fields. For example, with the customer name left blank and amount "250", the customer
        // placeholder becomes the generic greeting and the amount placeholder becomes "250". The
        // confirm button opens a WhatsApp chat with the phone's digits and this message, and
        // the dialog closes once the chat is launched.
        AlertDialog(
            onDismissRequest = { whatsappDialog = null },
            containerColor = FenlalorColors.cardElevated,
            title = {
                Text("إرسال: ${tpl.title}", color = FenlalorColors.emerald, fontWeight = FontWeight.Bold)
            },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // openWhatsappChat keeps only the digits of the phone number and refuses an
                    // empty one.
                    FenlalorTextField(
                        value = whatsappPhone,
                        onValueChange = { whatsappPhone = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("رقم الموبايل المستهدف بالإرسال") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
                    )
                    FenlalorTextField(
                        value = customerName,
                        onValueChange = { customerName = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("اسم العميل") },
                        singleLine = true
                    )
                    // Device and amount share one row, each taking half the width through
                    // weight(1f).
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        FenlalorTextField(
                            value = deviceName,
                            onValueChange = { deviceName = it },
                            modifier = Modifier.weight(1f),
                            label = { Text("الجهاز") },
                            singleLine = true
                        )
                        // The Decimal keyboard is only a hint. Whatever text is typed is placed
                        // into the message unchanged.
                        FenlalorTextField(
                            value = amount,
                            onValueChange = { amount = it },
                            modifier = Modifier.weight(1f),
                            label = { Text("المبلغ") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                        )
                    }
                    // Shows the exact text that the confirm button sends, so users see each
                    // placeholder filled as they type.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        color = FenlalorColors.fieldBg
                    ) {
                        Text(
                            message,
                            modifier = Modifier.padding(10.dp),
                            color = FenlalorColors.textPrimary,
                            fontSize = 12.sp
                        )
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = { openWhatsappChat(context, phoneState, message, whatsappDialogState) },
                    colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.emerald, contentColor = Color(0xFF04140D))
                ) {
                    Text("فتح الواتساب والإرسال")
                }
            },
            dismissButton = {
                OutlinedButton(onClick = { whatsappDialog = null }) {
                    Text("إلغاء")
                }
            }
        )
    }
}

/*
 * Shows and saves the two ETA connection values inside the screen's ETA card. The caller owns both
 * text states. The card reads them through the small reader functions and writes each keystroke
 * back, so the fields and the saved values come from the same state. Pressing the button launches
 * a coroutine that passes both strings to the repository and then confirms with a short toast.
 */
// Readers for the remembered states of the ETA and security screen.
private fun selectedIndexOf(state: MutableIntState): Int = state.intValue

/**
 * Internal rather than private, so code outside this file can read the same first-field text that
 * gets saved.
 */
internal fun etaPrimaryInputOf(state: MutableState<String>): String = state.value

internal fun etaSecondaryInputOf(state: MutableState<String>): String = state.value

private fun textValueOf(state: MutableState<String>): String = state.value

private fun salesOf(state: MutableState<List<SaleItem>>): List<SaleItem> = state.value

private fun securityExceptionsOf(state: MutableState<List<SecurityExceptionItem>>): List<SecurityExceptionItem> = state.value

private fun activityLogOf(state: MutableState<List<ActivityLogItem>>): List<ActivityLogItem> = state.value

private fun whatsappTemplatesOf(state: MutableState<List<WhatsappTemplateItem>>): List<WhatsappTemplateItem> = state.value

private fun shareSelectionOf(state: MutableState<Pair<SaleItem, List<SaleDetailItem>>>): Pair<SaleItem, List<SaleDetailItem>> = state.value

private fun selectedTemplateOf(state: MutableState<WhatsappTemplateItem>): WhatsappTemplateItem = state.value

private fun pendingTemplateOf(state: MutableState<WhatsappTemplateItem>): WhatsappTemplateItem = state.value

// Content of the ETA hero card: title, the two connection fields and the button that runs the ETA action in the background.
@Composable
private fun ColumnScope.EtaInvoiceCardContent(
    scope: CoroutineScope,
    repository: StoreErpRepository,
    context: Context,
    etaPrimary: MutableState<String>,
    etaSecondary: MutableState<String>
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("🏛 منظومة الفاتورة الإلكترونية المصرية (ETA v1.0)", color = FenlalorColors.goldSoft, fontSize = 14.5.sp, fontWeight = FontWeight.ExtraBold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The weights 1.4 to 1 give the first field about 58% of the row (1.4 / 2.4). Each
            // onValueChange writes straight into the caller's state. Without that write, the field
            // would keep showing its old text on the next composition.
            FenlalorTextField(etaPrimaryInputOf(etaPrimary), { etaPrimary.value = it }, Modifier.weight(1.4f), { Text("الرقم الضريبي") }, singleLine = true)
            FenlalorTextField(etaSecondaryInputOf(etaSecondary), { etaSecondary.value = it }, Modifier.weight(1f), { Text("كود الفرع") }, singleLine = true)
        }
        Button({
            // The save runs in the caller's scope, so the click handler returns at once. The toast
            // appears only after the save call returns, and not if it throws.
            scope.launch {
                // Both values are read from the holders when the save runs, not captured at
                // composition, so the latest edits are the ones saved (eta_rin, eta_activity_code).
                saveEtaSettings(context, repository, etaPrimary, etaSecondary)
            }
        }, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.blue, contentColor = Color.White)) { Text("💾 حفظ بيانات الربط") }
    }
}

/*
 * Shows the tax breakdown of a sale in the ETA invoice preview and runs the preview's print and
 * share actions, plus the save and send actions for WhatsApp templates. Every function reads its
 * settings from MutableState holders owned by the calling screen. The print and share actions pass
 * the same sale and details to ReceiptPrinter, then set selectedInvoice to null to close the
 * preview. Sending a template clears sendingTemplate only once the WhatsApp link has been
 * launched.
 */
/** Tax breakdown of a sale as shown in the ETA invoice preview. */
@Composable
internal fun EtaTaxSummary(netBeforeTax: Double, vatAmount: Double, sale: SaleItem, taxReg: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // A blank tax registration shows a placeholder label instead of an empty value.
        Text("رقم التسجيل الضريبي: " + taxReg.value.ifBlank { "غير محدد" }, color = FenlalorColors.cyan, fontSize = 12.sp)
        Text("الصافي قبل الضريبة: " + fmtMoney(netBeforeTax), color = FenlalorColors.textPrimary, fontSize = 13.sp)
        Text("ضريبة القيمة المضافة (14%): " + fmtMoney(vatAmount), color = FenlalorColors.amber, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        // The total comes straight from sale.total rather than from adding the two figures above,
        // so those figures come from the caller.
        Text("الإجمالي شامل الضريبة: " + fmtMoney(sale.total), color = FenlalorColors.emerald, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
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
