/*
 * Builds a three-tab screen over a StoreRepository: wallet transfers, wallet lines and payment
 * services, each shown in one LazyColumn and each added through its own AlertDialog. The three
 * lists are loaded on Dispatchers.IO inside LaunchedEffect blocks keyed on
 * SyncCoordinator.dataChangedTick, plus the search query for transfers. The dialogs and card
 * buttons never edit these lists directly; they only call the repository, so what is shown changes
 * only when those effects run again. Which dialog is open is held in MutableState values that the
 * list items and the helper functions below set and the dialogs clear. A dialog's save closes it
 * only after its repository call on the IO dispatcher has returned.
 */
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.ServiceItem
import com.fenlalor.storesystem.data.model.VodafoneTransferItem
import com.fenlalor.storesystem.data.model.WalletLineItem
import com.fenlalor.storesystem.sync.SyncCoordinator
import com.fenlalor.storesystem.ui.theme.ClearTableWarningDialog
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.FenlalorSegmentedTabs
import com.fenlalor.storesystem.ui.theme.FenlalorTextField
import com.fenlalor.storesystem.ui.theme.StatusPill
import com.fenlalor.storesystem.ui.theme.fmtMoney

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Tab labels by position; the body treats index 0 as transfers, 1 as wallet lines and any other
 * index as services, so the order here has to match that mapping.
 */
private val walletsTabs = listOf("عمليات المحافظ", "خطوط المحافظ", "خدمات الدفع والشحن")
/**
 * Transfer types offered as chips in the transfer dialog; the first entry is the default choice
 * each time the dialog opens.
 */
private val walletTransTypes = listOf("تحويل صادر", "استلام وارد", "سحب كاش")
/**
 * Wallet networks, used both as the provider filter chips (after allProviders) and as the provider
 * choices in the transfer dialog, where the first entry is the default. Filtering and the line
 * picker compare against these by exact string equality.
 */
private val walletProviders = listOf("فودافون كاش", "اتصالات كاش", "أورانج كاش", "وي باي", "إنستاباي")
/**
 * Filter value that turns provider filtering off; it is the filter's starting value and is put
 * first in the chip row.
 */
private const val allProviders = "الكل"

/**
 * Wallet transfers (with their log, provider filter and search), the wallet lines with their
 * recharge, and payment/charging services, one tab each, with the dialogs that add to them.
 */
@Composable
fun WalletsServicesScreen() {
    // The context is used only to build the repository.
    val ctx = LocalContext.current
    // Jobs launched from buttons run in this scope, so they are cancelled when the screen leaves
    // composition; the step that closes a dialog after the IO call then does not run.
    val scope = rememberCoroutineScope()
    // Created once per composition of this screen; remember with no keys keeps the same repository
    // across recompositions.
    val core = remember { StoreRepository(ctx) }
    // Every write of the repository bumps this tick, and the lists reload on it.
    val tick by SyncCoordinator.dataChangedTick.collectAsState()

    // Selected tab, 0 to 2; it drives the search row, the add button's action and label, the
    // filter row and the list that is shown.
    var tab by remember { mutableIntStateOf(0) }
    // Transfer search text; each change restarts the transfer load effect.
    var query by remember { mutableStateOf("") }
    // Kept as a MutableState object rather than a delegated var so it can be handed to the filter
    // chips, which write it.
    val providerFilter = remember { mutableStateOf(allProviders) }
    // The lists start empty, so each tab shows its empty banner until the first load returns.
    var transfers by remember { mutableStateOf<List<VodafoneTransferItem>>(emptyList()) }
    var lines by remember { mutableStateOf<List<WalletLineItem>>(emptyList()) }
    var services by remember { mutableStateOf<List<ServiceItem>>(emptyList()) }

    // Dialog targets: each dialog shows while its state is set.
    val editingLine = remember { mutableStateOf<WalletLineItem?>(null) }
    // Set by the recharge button on a line card; while it is non-null the recharge dialog for that
    // line is shown.
    val rechargeTarget = remember { mutableStateOf<WalletLineItem?>(null) }
    val showTransfer = remember { mutableStateOf(false) }
    val showService = remember { mutableStateOf(false) }
    val showClearWarn = remember { mutableStateOf(false) }

    // Lines and services reload together whenever the tick changes; both are assigned from inside
    // the IO block.
    LaunchedEffect(tick) {
        withContext(Dispatchers.IO) {
            lines = core.getWalletLines()
            services = core.getServices()
        }
    }
    // Transfers reload when either the tick or the query changes. A new key cancels the running
    // effect and starts a new one with the current query.
    LaunchedEffect(tick, query) { withContext(Dispatchers.IO) { transfers = core.getVodafoneTransfers(query) } }

    Column(modifier = Modifier.fillMaxSize().padding(10.dp)) {
        // scrollable = true lets the three long labels scroll instead of squeezing into the width.
        FenlalorSegmentedTabs(tabs = walletsTabs, selectedIndex = tab, onSelect = { tab = it }, scrollable = true)
        Spacer(Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Search applies only to transfers; on the other tabs a weighted Spacer keeps the add
            // button pushed to the end of the row.
            if (tab == 0) {
                FenlalorTextField(value = query, onValueChange = { query = it }, modifier = Modifier.weight(1f), placeholder = ComposableSingletonsWalletsServicesScreenKt.transferSearchPlaceholder, leadingIcon = ComposableSingletonsWalletsServicesScreenKt.transferSearchIcon, singleLine = true)
            } else {
                Spacer(Modifier.weight(1f))
            }
            // One button for all tabs: tab 0 opens the transfer dialog, tab 1 opens the line
            // editor on a fresh WalletLineItem (treated as new unless its id is positive), and any
            // other tab opens the service dialog.
            Button(
                onClick = {
                    when (tab) {
                        0 -> showTransfer.value = true
                        1 -> editingLine.value = WalletLineItem()
                        else -> showService.value = true
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002))
            ) {
                // The label is looked up by tab, so tab must stay within 0..2 or the lookup
                // throws.
                Text(listOf("+ عملية", "+ خط", "+ خدمة")[tab], fontWeight = FontWeight.Bold)
            }
        }
        // The provider filter row and the clear-all button exist only on the transfers tab.
        if (tab == 0) {
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The all-providers value comes first, followed by the five networks, giving six
                // chips.
                val chips = listOf(allProviders) + walletProviders
                LazyRow(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Chip keys come from each chip's own string through the lambda { it }, so the
                    // chip strings have to stay unique within the row.
                    items(chips.size, key = ProviderChipsKey({ it }, chips), contentType = ProviderChipsContentType(ProviderChipsDefaultKey(), chips)) {
                        ProviderChipContent(chips, providerFilter)(this, it)
                    }
                }
                // The clear-all button only opens the warning dialog; nothing is removed until
                // that dialog is confirmed.
                TextButton(onClick = { showClearWarn.value = true }, content = ComposableSingletonsWalletsServicesScreenKt.clearAllButtonContent)
            }
        }
        Spacer(Modifier.height(8.dp))

        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            when (tab) {
                0 -> {
                    // Provider filtering runs in memory on transfers that the query has already
                    // narrowed. For example, with the filter set to the second network only
                    // transfers whose walletProvider equals that exact string stay, while
                    // allProviders keeps every one.
                    val list = transfers.filter { providerFilter.value == allProviders || it.walletProvider == providerFilter.value }
                    // The empty banner is a separate item; with an empty list the items call below
                    // adds nothing, so only the banner shows.
                    if (list.isEmpty()) item(content = ComposableSingletonsWalletsServicesScreenKt.noTransfersBanner)
                    // Items are keyed by transfer id, so ids have to be unique within the filtered
                    // list or LazyColumn rejects the duplicate key.
                    items(list.size, key = TransferItemsKey({ it.id }, list), contentType = TransferItemsContentType(TransferItemsDefaultKey(), list)) {
                        TransferItemCard(list, scope, core)(this, it)
                    }
                }
                1 -> {
                    // Wallet lines are shown unfiltered, keyed by id directly through a lambda.
                    val list = lines
                    if (list.isEmpty()) item(content = ComposableSingletonsWalletsServicesScreenKt.noWalletLinesBanner)
                    items(list.size, key = { list[it].id }, contentType = WalletLineCardContentType(WalletLineCardNullContentType, list)) {
                        WalletLineCardItem(list, editingLine, rechargeTarget)(this, it)
                    }
                }
                else -> {
                    // Services are shown unfiltered and keyed by id, like the transfers.
                    val list = services
                    if (list.isEmpty()) item(content = ComposableSingletonsWalletsServicesScreenKt.noServicesBanner)
                    items(list.size, key = ServiceCardsKey({ it.id }, list), contentType = ServiceCardsContentType(ServiceCardsDefaultKey(), list)) {
                        ServiceCardContent(list, scope, core)(this, it)
                    }
                }
            }
        }
    }

    // ── Dialogs ──

    if (showTransfer.value) {
        // These fields are remembered only while the dialog is in composition; closing it forgets
        // them, so each opening starts from blank text and the default chips.
        val phone = remember { mutableStateOf("") }
        val amount = remember { mutableStateOf("") }
        val commission = remember { mutableStateOf("") }
        val transType = remember { mutableStateOf(walletTransTypes[0]) }
        val provider = remember { mutableStateOf(walletProviders[0]) }
        // Keyed on the chosen provider, so switching networks resets the picked line to null and a
        // line from another network cannot stay selected.
        val line = remember(provider.value) { mutableStateOf<WalletLineItem?>(null) }
        // Recording the amount in the safe is on by default.
        val recordInSafe = remember { mutableStateOf(true) }
        // Only the lines of the chosen network can be picked.
        val providerLines = lines.filter { it.provider == provider.value }
        AlertDialog(
            onDismissRequest = { showTransfer.value = false },
            containerColor = FenlalorColors.cardElevated,
            title = ComposableSingletonsWalletsServicesScreenKt.transferDialogTitle,
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Keys use each type string with !!, which holds because the list holds no
                        // nulls; duplicate strings would clash as keys.
                        items(walletTransTypes.size, key = TransferTypeChipKey({ it!! }, walletTransTypes), contentType = TransferTypeChipContentType(TransferTypeChipNullContentType, walletTransTypes)) {
                            TransferTypeChipItem(walletTransTypes, transType)(this, it)
                        }
                    }
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Same keying as the type row, over the wallet networks.
                        items(walletProviders.size, key = TransferProviderChipKey({ it!! }, walletProviders), contentType = TransferProviderChipContentType(TransferProviderChipNullContentType, walletProviders)) {
                            TransferProviderChipItem(walletProviders, provider)(this, it)
                        }
                    }
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The key lambda receives Any?, so it casts back to WalletLineItem to read
                        // the id.
                        items(providerLines.size, key = ProviderLineChipKey({ (it as WalletLineItem).id }, providerLines), contentType = ProviderLineChipContentType(ProviderLineChipNullContentType, providerLines)) {
                            val l = providerLines[it]
                            // A line is shown as selected by id match, and its label shows the
                            // line name with its current balance as it was when the lines were
                            // last loaded.
                            FilterChip(selected = line.value?.id == l.id, onClick = { line.value = l }, label = { Text("${l.lineName} (${fmtMoney(l.currentBalance)})") })
                        }
                    }
                    // The phone keyboard type only changes the keyboard shown; any text is
                    // accepted and only checked for being non-blank on save.
                    FenlalorTextField(value = phone.value, onValueChange = { phone.value = it }, label = ComposableSingletonsWalletsServicesScreenKt.customerPhoneLabel, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                    // Amount and commission are kept as raw text and parsed only when saving.
                    FenlalorTextField(value = amount.value, onValueChange = { amount.value = it }, label = ComposableSingletonsWalletsServicesScreenKt.transferAmountLabel, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    FenlalorTextField(value = commission.value, onValueChange = { commission.value = it }, label = ComposableSingletonsWalletsServicesScreenKt.commissionLabel, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The checkbox state is passed unchanged to addVodafoneTransfer as its
                        // last argument.
                        Checkbox(checked = recordInSafe.value, onCheckedChange = { recordInSafe.value = it })
                        Text("تسجيل المبلغ في الخزنة", color = FenlalorColors.textPrimary)
                    }
                }
            },
            confirmButton = {
                // The customer number and a positive amount are required (*); otherwise the dialog stays open.
                Button(
                    onClick = {
                        val a = amount.value.toDoubleOrNull() ?: 0.0
                        val c = commission.value.toDoubleOrNull() ?: 0.0
                        if (phone.value.isNotBlank() && a > 0) scope.launch {
                            // line.value may still be null when no line was picked. Commission
                            // text that does not parse becomes 0.0, so amount "150" with
                            // commission "abc" sends 150.0 and 0.0.
                            withContext(Dispatchers.IO) { core.addVodafoneTransfer(phone.value, transType.value, a, c, provider.value, line.value, recordInSafe.value) }
                            // The dialog closes only after the write returns; it runs on the main
                            // dispatcher of the launched coroutine.
                            showTransfer.value = false
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002)),
                    content = ComposableSingletonsWalletsServicesScreenKt.transferSaveButtonContent
                )
            },
            dismissButton = { OutlinedButton(onClick = { showTransfer.value = false }, content = ComposableSingletonsWalletsServicesScreenKt.transferCancelButtonContent) }
        )
    }

    // The line editor is shown while editingLine is non-null; w is that line, either an existing
    // one from a card or a fresh default one from the add button.
    editingLine.value?.let { w ->
        // A line with id 0 is a new one; saving it inserts a row.
        val name = remember(w) { mutableStateOf(w.lineName) }
        // Every field is keyed on w, so opening a different line resets the fields to that line's
        // values.
        val phone = remember(w) { mutableStateOf(w.phoneNumber) }
        val provider = remember(w) { mutableStateOf(w.provider) }
        // A new line starts with a blank balance field instead of its default value; an existing
        // line shows its balance as Double text, for example 250.0 becomes "250.0".
        val balance = remember(w) { mutableStateOf(if (w.id > 0) w.currentBalance.toString() else "") }
        // The limits are always prefilled as Double text, even for a new line.
        val daily = remember(w) { mutableStateOf(w.dailyLimit.toString()) }
        val monthly = remember(w) { mutableStateOf(w.monthlyLimit.toString()) }
        AlertDialog(
            onDismissRequest = { editingLine.value = null },
            containerColor = FenlalorColors.cardElevated,
            title = { Text(if (w.id > 0) "تعديل خط المحفظة" else "خط محفظة جديد", color = FenlalorColors.goldSoft, fontWeight = FontWeight.Bold) },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    FenlalorTextField(value = name.value, onValueChange = { name.value = it }, label = ComposableSingletonsWalletsServicesScreenKt.lineNameLabel, singleLine = true)
                    FenlalorTextField(value = phone.value, onValueChange = { phone.value = it }, label = ComposableSingletonsWalletsServicesScreenKt.simNumberLabel, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                    FenlalorTextField(value = provider.value, onValueChange = { provider.value = it }, label = ComposableSingletonsWalletsServicesScreenKt.lineProviderLabel, singleLine = true)
                    FenlalorTextField(value = balance.value, onValueChange = { balance.value = it }, label = ComposableSingletonsWalletsServicesScreenKt.currentBalanceLabel, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    FenlalorTextField(value = daily.value, onValueChange = { daily.value = it }, label = ComposableSingletonsWalletsServicesScreenKt.dailyLimitLabel, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    FenlalorTextField(value = monthly.value, onValueChange = { monthly.value = it }, label = ComposableSingletonsWalletsServicesScreenKt.monthlyLimitLabel, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                }
            },
            confirmButton = {
                // The line name and SIM number are required (*); otherwise the dialog stays open.
                Button(
                    onClick = {
                        if (name.value.isNotBlank() && phone.value.isNotBlank()) scope.launch {
                            // copy keeps w's id and every field not listed, so an existing line is
                            // updated in place. A balance that does not parse becomes 0.0, while
                            // limits that do not parse keep w's current values: daily "abc" keeps
                            // w.dailyLimit.
                            val saved = w.copy(
                                lineName = name.value, phoneNumber = phone.value, provider = provider.value,
                                currentBalance = balance.value.toDoubleOrNull() ?: 0.0,
                                dailyLimit = daily.value.toDoubleOrNull() ?: w.dailyLimit,
                                monthlyLimit = monthly.value.toDoubleOrNull() ?: w.monthlyLimit,
                            )
                            // The whole copied line goes to saveWalletLine, which receives the id
                            // that decides between a new line and an existing one.
                            withContext(Dispatchers.IO) { core.saveWalletLine(saved) }
                            // Closing the dialog by clearing editingLine also discards the
                            // remembered fields.
                            editingLine.value = null
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002)),
                    content = ComposableSingletonsWalletsServicesScreenKt.lineSaveButtonContent
                )
            },
            dismissButton = {
                Row {
                    // Delete is offered only for a line that already has a positive id; it
                    // soft-deletes the row in "wallet_lines" and then closes the editor.
                    if (w.id > 0) {
                        TextButton(
                            onClick = { scope.launch { withContext(Dispatchers.IO) { core.deleteRecordSoft("wallet_lines", w.id) }; editingLine.value = null } },
                            content = ComposableSingletonsWalletsServicesScreenKt.lineDeleteButtonContent
                        )
                    }
                    // Cancel only clears editingLine; nothing is written.
                    OutlinedButton(onClick = { editingLine.value = null }, content = ComposableSingletonsWalletsServicesScreenKt.lineCancelButtonContent)
                }
            }
        )
    }

    // The recharge dialog is shown while rechargeTarget is non-null; w is the line as it was
    // captured when the recharge button was tapped.
    rechargeTarget.value?.let { w ->
        val amount = remember(w) { mutableStateOf("") }
        // Taking the amount from the safe is off by default, unlike recording a transfer in the
        // safe.
        val dedSafe = remember(w) { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { rechargeTarget.value = null },
            containerColor = FenlalorColors.cardElevated,
            title = { Text("تغذية الخط: ${w.lineName}", color = FenlalorColors.goldSoft, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The balance shown is w's value at the time of the tap and does not refresh
                    // while the dialog is open.
                    Text("الرصيد الحالي: ${fmtMoney(w.currentBalance)}", color = FenlalorColors.cyan, fontWeight = FontWeight.Bold)
                    FenlalorTextField(value = amount.value, onValueChange = { amount.value = it }, label = ComposableSingletonsWalletsServicesScreenKt.rechargeAmountLabel, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = dedSafe.value, onCheckedChange = { dedSafe.value = it })
                        Text("خصم المبلغ من الخزنة", color = FenlalorColors.textPrimary)
                    }
                }
            },
            confirmButton = {
                // rechargeWalletLine ignores a blank or zero amount.
                Button(
                    onClick = { scope.launch { ConfirmRechargeAction(core, w, amount.value.toDoubleOrNull() ?: 0.0, dedSafe, rechargeTarget)(this) } },
                    colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.cyan, contentColor = Color(0xFF04140D)),
                    content = ComposableSingletonsWalletsServicesScreenKt.confirmRechargeButtonContent
                )
            },
            dismissButton = { OutlinedButton(onClick = { rechargeTarget.value = null }, content = ComposableSingletonsWalletsServicesScreenKt.rechargeCancelButtonContent) }
        )
    }

    // The service dialog's fields are remembered only while it is shown, so each opening starts
    // blank.
    if (showService.value) {
        val type = remember { mutableStateOf("") }
        val target = remember { mutableStateOf("") }
        val amount = remember { mutableStateOf("") }
        val fee = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showService.value = false },
            containerColor = FenlalorColors.cardElevated,
            title = ComposableSingletonsWalletsServicesScreenKt.serviceDialogTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Service type and target number are not validated and may be saved blank.
                    FenlalorTextField(value = type.value, onValueChange = { type.value = it }, label = ComposableSingletonsWalletsServicesScreenKt.serviceTypeLabel, singleLine = true)
                    FenlalorTextField(value = target.value, onValueChange = { target.value = it }, label = ComposableSingletonsWalletsServicesScreenKt.serviceTargetLabel, singleLine = true)
                    // Only the amount decides whether saving goes ahead; the fee is optional.
                    FenlalorTextField(value = amount.value, onValueChange = { amount.value = it }, label = ComposableSingletonsWalletsServicesScreenKt.serviceAmountLabel, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    FenlalorTextField(value = fee.value, onValueChange = { fee.value = it }, label = ComposableSingletonsWalletsServicesScreenKt.serviceFeeLabel, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                }
            },
            confirmButton = {
                // A blank or zero amount leaves the dialog open.
                Button(
                    onClick = {
                        val a = amount.value.toDoubleOrNull() ?: 0.0
                        if (a > 0) scope.launch {
                            // A fee that is blank or does not parse becomes 0.0; for example
                            // amount "50" with fee "" calls addService with 50.0 and 0.0.
                            withContext(Dispatchers.IO) { core.addService(type.value, target.value, a, fee.value.toDoubleOrNull() ?: 0.0) }
                            // The dialog closes after the IO call has returned.
                            showService.value = false
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002)),
                    content = ComposableSingletonsWalletsServicesScreenKt.serviceSaveButtonContent
                )
            },
            dismissButton = { OutlinedButton(onClick = { showService.value = false }, content = ComposableSingletonsWalletsServicesScreenKt.serviceCancelButtonContent) }
        )
    }

    // Clearing applies to every transfer, not just the filtered or searched ones shown.
    if (showClearWarn.value) {
        // The transfers live in the "vodafone" table; their sync key is "vodafone_transactions".
        var totalCount by remember { mutableIntStateOf(transfers.size) }
        // The count starts at the size of the currently loaded, query-narrowed list and is then
        // replaced by the size returned for an empty query. For example, a search showing 3 first
        // displays 3 and then the full count once the load returns.
        LaunchedEffect(tick) { withContext(Dispatchers.IO) { totalCount = core.getVodafoneTransfers("").size } }
        // onConfirm passes both the sync key and the table name, plus the flag that closes this
        // dialog, to ClearTableConfirm, and runs it in the screen's scope.
        ClearTableWarningDialog(
            tableName = "عمليات المحافظ",
            itemsCount = totalCount,
            onDismiss = { showClearWarn.value = false },
            onConfirm = { scope.launch { ClearTableConfirm(core, "vodafone_transactions", "vodafone", showClearWarn).execute() } }
        )
    }
}

// Tapping a wallet line's card opens it in the line editor.
internal fun WalletLineClick(item: WalletLineItem, editingLine: MutableState<WalletLineItem?>): () -> Unit = { editingLine.value = item }

// Content of a wallet line's card: name, network and SIM number, balance and limits, and the
// recharge button.
@Composable
internal fun ColumnScope.WalletLineCardContent(item: WalletLineItem, rechargeTarget: MutableState<WalletLineItem?>) {
    // Header row: the name and network with the SIM number on the left, and the balance pill
    // taking its own width on the right.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(item.lineName, color = FenlalorColors.textPrimary, fontWeight = FontWeight.Bold)
            Text("${item.provider} • ${item.phoneNumber}", color = FenlalorColors.textMuted, fontSize = 12.sp)
        }
        StatusPill(text = "الرصيد: ${fmtMoney(item.currentBalance)}", color = FenlalorColors.cyan)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Limits are shown as formatted money values, not as amounts left for the day or month.
        Text("الحد اليومي ${fmtMoney(item.dailyLimit)} • الشهري ${fmtMoney(item.monthlyLimit)}", modifier = Modifier.weight(1f), color = FenlalorColors.textMuted, fontSize = 11.5.sp)
        // Recharge sets rechargeTarget to this line, which opens the recharge dialog in
        // WalletsServicesScreen for it.
        TextButton(onClick = { rechargeTarget.value = item }, content = ComposableSingletonsWalletsServicesScreenKt.rechargeButtonContent)
    }
}

/**
 * Returns a lambda rather than running the write, so TransferTypeChipItem can remember one handler
 * per type string.
 */
internal fun TransTypeClick(t: String, transType: MutableState<String>): () -> Unit = { transType.value = t }

@Composable
internal fun TransTypeLabel(t: String) {
    Text(t)
}

/**
 * Returns a lambda rather than running the write, so TransferProviderChipItem can remember one
 * handler per provider string.
 */
internal fun ProviderClick(p: String, provider: MutableState<String>): () -> Unit = { provider.value = p }

@Composable
internal fun ProviderLabel(p: String) {
    Text(p)
}

/**
 * Unlike ProviderClick, this writes the filter at once instead of returning a lambda.
 */
internal fun selectProvider(name: String, filter: MutableState<String>) {
    filter.value = name
}

@Composable
internal fun ProviderChipLabel(name: String) {
    Text(name)
}

// Content of a transfer's card: type and network, customer number and line, amount, commission
// and date, and a delete button.
@Composable
internal fun TransferItemDetails(scope: CoroutineScope, repo: StoreRepository, item: VodafoneTransferItem) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text("${item.transType} • ${item.walletProvider}", color = FenlalorColors.textPrimary, fontWeight = FontWeight.Bold)
            // The line part is appended only when walletLinePhone is not blank, so transfers with
            // no line show the customer number alone.
            Text("العميل: ${item.phone}${if (item.walletLinePhone.isNotBlank()) " • الخط: " + item.walletLinePhone else ""}", color = FenlalorColors.textMuted, fontSize = 12.sp)
            Text("المبلغ: ${fmtMoney(item.amount)} • العمولة: ${fmtMoney(item.commission)}", color = FenlalorColors.gold, fontSize = 12.sp)
            // The date is shown exactly as the stored string, with no formatting.
            Text(item.transDate, color = FenlalorColors.textMuted, fontSize = 11.sp)
        }
        // Soft-deletes from the "vodafone" table at once, with no confirmation; this composable
        // does not touch the loaded list, which changes only when the screen's load effects run
        // again.
        IconButton(
            onClick = { scope.launch { withContext(Dispatchers.IO) { repo.deleteRecordSoft("vodafone", item.id) } } },
            content = ComposableSingletonsWalletsServicesScreenKt.transferDeleteIcon
        )
    }
}

// Content of a service's card: type and number, amount, fees and total, date, and a delete button.
@Composable
internal fun ServiceCardDetails(scope: CoroutineScope, repo: StoreRepository, item: ServiceItem) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text("${item.serviceType} • ${item.targetNumber}", color = FenlalorColors.textPrimary, fontWeight = FontWeight.Bold)
            // The total is read from item.total as stored and is not computed here from amount and
            // fees.
            Text("المبلغ: ${fmtMoney(item.amount)} • الرسوم: ${fmtMoney(item.commission)} • الإجمالي: ${fmtMoney(item.total)}", color = FenlalorColors.gold, fontSize = 12.sp)
            Text(item.serviceDate, color = FenlalorColors.textMuted, fontSize = 11.sp)
        }
        // Soft-deletes from the "services" table at once, with no confirmation, the same way
        // transfers are deleted.
        IconButton(
            onClick = { scope.launch { withContext(Dispatchers.IO) { repo.deleteRecordSoft("services", item.id) } } },
            content = ComposableSingletonsWalletsServicesScreenKt.serviceDeleteIcon
        )
    }
}
