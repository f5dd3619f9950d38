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

import androidx.compose.foundation.clickable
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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
import com.fenlalor.storesystem.data.model.TreasuryItem
import com.fenlalor.storesystem.data.model.TreasuryTransferItem
import com.fenlalor.storesystem.sync.SyncCoordinator
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.FenlalorHeroCard
import com.fenlalor.storesystem.ui.theme.FenlalorSegmentedTabs
import com.fenlalor.storesystem.ui.theme.FenlalorTextField
import com.fenlalor.storesystem.ui.theme.fmtMoney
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
    // onNewTransferClick and transferDialogForm take the holder itself. The treasuries var on the
    // next line reads and writes the same state.
    val treasuriesState = remember { mutableStateOf<List<TreasuryItem>>(emptyList()) }
    var treasuries by treasuriesState
    var transfers by remember { mutableStateOf<List<TreasuryTransferItem>>(emptyList()) }
    var selectedTreasury by remember { mutableStateOf<TreasuryItem?>(null) }
    // For the same reason, this holder is passed to onNewTransferClick, confirmTransfer and
    // dismissTransferDialog, while transferDialogOpen mirrors it for local use.
    val transferDialogState = remember { mutableStateOf(false) }
    var transferDialogOpen by transferDialogState

    // Reload whenever the sync layer reports changed data.
    LaunchedEffect(dataTick) {
        // The effect runs on first composition and again on every tick change, and a load still
        // running is cancelled when the tick moves again. Both reads run on IO, treasuries first
        // and then transfers.
        withContext(Dispatchers.IO) {
            treasuries = repository.getTreasuries()
            transfers = repository.getTreasuryTransfers()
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
                Text(totalAssets.fmtMoney(), color = FenlalorColors.emerald, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                Text("${treasuries.size} خزينة / حساب بنكي نشط • ${transfers.size} تحويل مسجل", color = FenlalorColors.cyan, fontSize = 11.5.sp)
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
                onClick = { onNewTransferClick(context, treasuriesState, transferDialogState) },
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
                    val isDefault = t.isDefault
                    // The default account is marked twice: by a gold border here and by a badge
                    // beside the edit button further down.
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
                                    "${t.balance.fmtMoney()} ج.م",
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
                                TextButton(onClick = { selectedTreasury = t }) {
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
                    items(transfers, key = { "ttf_${it.id}" }) { tf ->
                        Surface(color = FenlalorColors.cardElevated, shape = androidx.compose.foundation.shape.RoundedCornerShape(10.dp), border = androidx.compose.foundation.BorderStroke(1.dp, FenlalorColors.border), modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                    Text(tf.transferDate, color = FenlalorColors.textMuted, fontSize = 10.sp)
                                    Text("${tf.amount.fmtMoney()} ج.م", color = FenlalorColors.emerald, fontWeight = FontWeight.ExtraBold)
                                }
                                // The source account is shown in red and the destination in
                                // emerald, so the direction of the money is clear from colour
                                // alone.
                                Text("من: ${tf.fromTreasuryName}", color = FenlalorColors.red, fontSize = 11.sp)
                                Text("إلى: ${tf.toTreasuryName}", color = FenlalorColors.emerald, fontSize = 11.sp)
                                if (tf.notes.isNotBlank()) Text("ملاحظة: ${tf.notes}", color = FenlalorColors.textMuted, fontSize = 10.sp)
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog exists only while selectedTreasury is non-null. Its field states use remember
    // without keys, so they are seeded from target when the dialog enters composition and dropped
    // when selectedTreasury returns to null. Cancel, dismiss and save all clear it.
    selectedTreasury?.let { target ->
        var name by remember { mutableStateOf(target.name) }
        var tType by remember { mutableStateOf(target.treasuryType.ifBlank { "خزينة نقدية" }) }
        // The balance is edited as text and parsed back only when saving.
        var openBalance by remember { mutableStateOf(target.balance.toString()) }
        var accNo by remember { mutableStateOf(target.accountNo) }
        var notes by remember { mutableStateOf(target.notes) }

        // Dismissing the dialog closes it without saving. The title shows edit wording for items
        // whose id is above 0 and add wording otherwise.
        AlertDialog(
            onDismissRequest = { selectedTreasury = null },
            confirmButton = {
                Button(onClick = {
                    scope.launch {
                        withContext(Dispatchers.IO) {
                            // The name and account number are trimmed, and notes are stored as
                            // typed. If openBalance fails to parse, the old balance is kept:
                            // "1500.5" saves 1500.5, while "" or "1,500" leaves target.balance
                            // unchanged.
                            repository.saveTreasury(target.copy(
                                name = name.trim(),
                                treasuryType = tType,
                                balance = openBalance.toDoubleOrNull() ?: target.balance,
                                accountNo = accNo.trim(),
                                notes = notes
                            ))
                        }
                        // This line runs after the IO write returns, back on the scope's context,
                        // so the dialog closes only once saveTreasury has finished.
                        selectedTreasury = null
                    }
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
                        // chip is tapped. Clip comes before clickable so the ripple stays inside
                        // the pill shape.
                        items(types) { t ->
                            Surface(
                                color = if (tType == t) FenlalorColors.goldSoft else FenlalorColors.card,
                                shape = androidx.compose.foundation.shape.RoundedCornerShape(999.dp),
                                border = androidx.compose.foundation.BorderStroke(1.dp, if (tType == t) FenlalorColors.gold else FenlalorColors.border),
                                modifier = Modifier.clip(androidx.compose.foundation.shape.RoundedCornerShape(999.dp)).clickable { tType = t }
                            ) {
                                Text(t, modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp), color = if (tType == t) Color(0xFF11131A) else FenlalorColors.textSecond, fontSize = 10.5.sp)
                            }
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
        // holders, so the values the form edits are the ones confirmTransfer reads.
        AlertDialog(
            onDismissRequest = { transferDialogOpen = false },
            confirmButton = { confirmTransfer(scope, repository, context, fromT, toT, transAmt, transNote, transferDialogState) },
            dismissButton = { dismissTransferDialog(transferDialogState) },
            title = { Text("🔄 تحويل نقدي بين خزينتين", color = FenlalorColors.goldSoft, fontWeight = FontWeight.Bold) },
            text = { transferDialogForm(treasuriesState, fromT, toT, transAmt, transNote) },
            containerColor = FenlalorColors.cardElevated
        )
    }
}
