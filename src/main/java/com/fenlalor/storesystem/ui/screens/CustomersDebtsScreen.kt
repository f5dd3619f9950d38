/*
 * Shows the customer, debt and instalment lists in one tabbed Compose screen and drives the
 * dialogs that add, edit, collect, print, share and clear them. Data is read from
 * StoreErpRepository on the IO dispatcher into local state whenever SyncCoordinator's change tick
 * or the search text changes. The list items and dialog buttons do not write to the lists. They
 * set shared MutableState targets such as editingCust or settleDebtTarget, and the matching dialog
 * below shows while its target is non-null. Saves and deletes run in the screen's coroutine scope
 * and close the dialog by clearing its target, and the next tick reloads the lists.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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

import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.CustomerItem
import com.fenlalor.storesystem.data.model.CustomerStatementData
import com.fenlalor.storesystem.data.model.DebtItem
import com.fenlalor.storesystem.data.model.DebtPaymentItem
import com.fenlalor.storesystem.data.model.InstallmentItem
import com.fenlalor.storesystem.data.model.InstallmentPaymentItem
import com.fenlalor.storesystem.print.ReceiptPrinter
import com.fenlalor.storesystem.sync.SyncCoordinator
import com.fenlalor.storesystem.ui.theme.ClearTableWarningDialog
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.FenlalorSegmentedTabs
import com.fenlalor.storesystem.ui.theme.FenlalorTextField
import com.fenlalor.storesystem.ui.theme.fmtMoney

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Customers, debts and instalment plans, one tab each, with the dialogs that edit them: customer,
 * statement, register debt, collect debt, new plan and a plan's instalments.
 */
@Composable
fun CustomersDebtsScreen() {
    // The context feeds the repositories, the print manager and the WhatsApp intent.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // core is used for deleting a customer and clearing a table; erp serves all reads and the
    // other writes.
    val core = remember { StoreRepository(ctx) }
    // Both repositories are remembered without a key, so one pair is kept for as long as the
    // screen stays in composition.
    val erp = remember { StoreErpRepository(ctx) }
    // Every write of the repositories bumps this tick, and the lists reload on it.
    val tick by SyncCoordinator.dataChangedTick.collectAsState()

    var activeTab by remember { mutableIntStateOf(0) } // 0 = customers, 1 = debts, 2 = instalments
    var query by remember { mutableStateOf("") }
    // Held as a MutableState object rather than a delegate because the object itself is handed to
    // the debt cards, and the plan dialog reads it too.
    val customers = remember { mutableStateOf<List<CustomerItem>>(emptyList()) }
    var debts by remember { mutableStateOf<List<DebtItem>>(emptyList()) }
    var plans by remember { mutableStateOf<List<InstallmentItem>>(emptyList()) }
    // The shop's name and phone head the printed statement.
    var shopName by remember { mutableStateOf("") }
    var shopPhone by remember { mutableStateOf("") }

    // Dialog targets: each dialog shows while its state is set.
    val editingCust = remember { mutableStateOf<CustomerItem?>(null) }
    // Set by a customer card; holds the data shown in the statement dialog and used for printing
    // and sharing.
    val statementTarget = remember { mutableStateOf<CustomerStatementData?>(null) }
    // A debt paired with its payment history, so the collect dialog can list earlier payments
    // without a new read.
    val settleDebtTarget = remember { mutableStateOf<Pair<DebtItem, List<DebtPaymentItem>>?>(null) }
    // A plan paired with its instalment payments, shown together in the plan dialog.
    val paymentsForPlan = remember { mutableStateOf<Pair<InstallmentItem, List<InstallmentPaymentItem>>?>(null) }
    val showAddDebt = remember { mutableStateOf(false) }
    var showNewPlan by remember { mutableStateOf(false) }
    val showClearWarn = remember { mutableStateOf(false) }

    // Each change of tick or query cancels the running load and starts a new one, so fast typing
    // only finishes the last search; the query filters customers only, while debts and plans
    // always load in full.
    LaunchedEffect(tick, query) {
        withContext(Dispatchers.IO) {
            customers.value = erp.getCustomers(query)
            debts = erp.getDebts()
            plans = erp.getInstallments()
            shopName = erp.getSetting("company_name")
            shopPhone = erp.getSetting("company_phone")
        }
    }

    // The tabs, the action row and the list are stacked vertically, and the dialogs below sit
    // outside this column.
    Column(modifier = Modifier.fillMaxSize().padding(10.dp)) {
        FenlalorSegmentedTabs(
            tabs = listOf("العملاء", "الديون", "الأقساط"),
            selectedIndex = activeTab,
            onSelect = { activeTab = it }
        )
        Spacer(Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The search field only exists on the customers tab; the spacer on the other tabs
            // takes its width so the buttons stay at the end of the row.
            if (activeTab == 0) {
                FenlalorTextField(value = query, onValueChange = { query = it }, modifier = Modifier.weight(1f), placeholder = customerSearchPlaceholderText, leadingIcon = customerSearchIcon, singleLine = true)
            } else {
                Spacer(Modifier.weight(1f))
            }
            Button(
                onClick = {
                    when (activeTab) {
                        // A default CustomerItem opens the same dialog as editing, in its
                        // new-customer form.
                        0 -> editingCust.value = CustomerItem()
                        1 -> showAddDebt.value = true
                        else -> showNewPlan = true
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002))
            ) {
                Text(when (activeTab) { 0 -> "+ عميل"; 1 -> "+ مديونية"; else -> "+ تقسيط" }, fontWeight = FontWeight.Bold)
            }
            // Only opens the warning; the clear itself runs from the warning dialog's confirm.
            OutlinedButton(onClick = { showClearWarn.value = true }, colors = ButtonDefaults.outlinedButtonColors(contentColor = FenlalorColors.rose), content = deleteSweepIcon)
        }
        Spacer(Modifier.height(8.dp))

        // weight(1f) gives the list the height left after the tabs and the action row.
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            when (activeTab) {
                0 -> {
                    val list = customers.value
                    // On an empty list the banner is the only item, and items(0) adds nothing
                    // after it.
                    if (list.isEmpty()) item(content = noCustomersBanner)
                    // Cards are keyed by customer id so scroll position and remembered state
                    // follow the customer across reloads; two customers with the same id would
                    // make LazyColumn throw on the duplicate key, and the null content type puts
                    // every card in one type.
                    items(list.size, key = CustomerCardKey({ (it as CustomerItem).id }, list), contentType = CustomerCardContentType(CustomerAndDebtCardNullContentType, list)) { index ->
                        CustomerCardItem(list, editingCust, scope, erp, ctx, statementTarget)(this, index)
                    }
                }
                1 -> {
                    val list = debts
                    if (list.isEmpty()) item(content = noDebtsBanner)
                    // Debt cards get the customers state too, and like customers they are keyed by
                    // id.
                    items(list.size, key = DebtCardKey({ (it as DebtItem).id }, list), contentType = DebtCardContentType(CustomerAndDebtCardNullContentType, list)) { index ->
                        DebtCardItem(list, scope, erp, settleDebtTarget, ctx, customers)(this, index)
                    }
                }
                else -> {
                    val list = plans
                    if (list.isEmpty()) item(content = noInstallmentPlansBanner)
                    // Plans are given no key, so their items are tracked by position and a reorder
                    // moves remembered state to whatever plan lands at that index.
                    items(list.size, contentType = InstallmentCardContentType(InstallmentCardNullContentType, list)) { index ->
                        InstallmentCardItem(list, scope, erp, paymentsForPlan)(this, index)
                    }
                }
            }
        }
    }

    // ── Dialogs ──

    editingCust.value?.let { cust ->
        // A customer with id 0 is a new one; saving it inserts a row.
        val name = remember(cust) { mutableStateOf(cust.name) }
        // remember(cust) resets every field when a different customer is opened, so one customer's
        // edits never carry into another's form.
        val phone = remember(cust) { mutableStateOf(cust.phone) }
        val nid = remember(cust) { mutableStateOf(cust.nationalId) }
        // A zero or negative limit shows an empty field instead of "0.0"; a limit of 2500.0 shows
        // as "2500.0".
        val limitStr = remember(cust) { mutableStateOf(if (cust.creditLimit > 0) cust.creditLimit.toString() else "") }
        val addr = remember(cust) { mutableStateOf(cust.address) }
        val notes = remember(cust) { mutableStateOf(cust.notes) }
        // Dismissing by tapping outside clears the target and drops the typed changes.
        AlertDialog(
            onDismissRequest = { editingCust.value = null },
            containerColor = FenlalorColors.cardElevated,
            title = { Text(if (cust.id > 0) "تعديل بيانات العميل" else "عميل جديد", color = FenlalorColors.goldSoft) },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    FenlalorTextField(value = name.value, onValueChange = { name.value = it }, label = nameLabel, singleLine = true)
                    FenlalorTextField(value = phone.value, onValueChange = { phone.value = it }, label = phoneLabel, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                    FenlalorTextField(value = nid.value, onValueChange = { nid.value = it }, label = nationalIdLabel, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    FenlalorTextField(value = limitStr.value, onValueChange = { limitStr.value = it }, label = creditLimitLabel, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    FenlalorTextField(value = addr.value, onValueChange = { addr.value = it }, label = addressLabel)
                    FenlalorTextField(value = notes.value, onValueChange = { notes.value = it }, label = notesLabel)
                }
            },
            confirmButton = {
                // The name is required; a blank name leaves the dialog open.
                Button(
                    onClick = { if (name.value.isNotBlank()) scope.launch { saveCustomerEdits(erp, cust, name, phone, addr, nid, limitStr, notes, editingCust) } },
                    colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002)),
                    content = saveLabel
                )
            },
            dismissButton = {
                Row {
                    // Delete is offered only for saved customers (id above 0), and it goes through
                    // core rather than erp.
                    if (cust.id > 0) TextButton(onClick = { scope.launch { deleteCustomerRecord(core, cust, editingCust) } }, content = deleteLabel)
                    OutlinedButton(onClick = { editingCust.value = null }, content = cancelLabel)
                }
            }
        )
    }

    // Shows the totals from the statement snapshot taken when the card set it; it is not refreshed
    // while open.
    statementTarget.value?.let { st ->
        AlertDialog(
            onDismissRequest = { statementTarget.value = null },
            containerColor = FenlalorColors.cardElevated,
            icon = statementIcon,
            title = { Text("كشف حساب: ${st.customer.name}", color = FenlalorColors.goldSoft) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The invoice count is the size of the statement's sales list.
                    Text("إجمالي المشتريات: ${fmtMoney(st.totalSalesVolume)} (${st.sales.size} فاتورة)", color = FenlalorColors.textPrimary)
                    Text("متبقي الديون: ${fmtMoney(st.totalDebtsRemain)}", color = FenlalorColors.amber)
                    Text("متبقي الأقساط: ${fmtMoney(st.totalInstallmentsRemain)}", color = FenlalorColors.cyan)
                    Text("نقاط الولاء: ${st.customer.points}", color = FenlalorColors.emerald)
                }
            },
            confirmButton = {
                Row {
                    // The print job is named Statement_ followed by the customer id, and its HTML
                    // is headed by the shop name and phone loaded with the lists.
                    TextButton(onClick = {
                        ReceiptPrinter.printViaAndroidPrintManager(ctx, "Statement_${st.customer.id}", ReceiptPrinter.buildCustomerStatementHtml(shopName, shopPhone, st))
                    }, content = printPdfLabel)
                    // The statement goes as a text message to the customer's own WhatsApp number;
                    // a leading 0 gets the country code 2, as in the debt reminder.
                    if (st.customer.phone.isNotBlank()) {
                        // Digits are kept and others dropped, so "010-123" becomes "010123" and
                        // then "2010123"; runCatching swallows the failure when no app can open
                        // the link.
                        TextButton(onClick = {
                            val ph = st.customer.phone.filter { it.isDigit() }
                            val wa = if (ph.startsWith("0")) "2" + ph else ph
                            val msg = "كشف حساب ${st.customer.name}\nإجمالي المشتريات: ${fmtMoney(st.totalSalesVolume)}\nمتبقي الديون: ${fmtMoney(st.totalDebtsRemain)}\nمتبقي الأقساط: ${fmtMoney(st.totalInstallmentsRemain)}\nنقاط الولاء: ${st.customer.points}"
                            runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$wa?text=${URLEncoder.encode(msg, "UTF-8")}"))) }
                        }, content = whatsappLabel)
                    }
                }
            },
            dismissButton = { TextButton(onClick = { statementTarget.value = null }, content = closeLabel) }
        )
    }

    // Destructures the target into the debt and its payment history.
    settleDebtTarget.value?.let { (debt, history) ->
        val remaining = (debt.amount - debt.paid).coerceAtLeast(0.0)
        // The amount field is reset whenever a different debt is opened.
        val amt = remember(debt) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { settleDebtTarget.value = null },
            containerColor = FenlalorColors.cardElevated,
            title = { Text("تحصيل مديونية: ${debt.customerName}", color = FenlalorColors.goldSoft) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("المتبقي: ${fmtMoney(remaining)}", color = FenlalorColors.amber, fontWeight = FontWeight.Bold)
                    if (history.isNotEmpty()) {
                        Text("سجل الدفعات", color = FenlalorColors.textMuted, fontSize = 12.sp)
                        // The history is capped at 140dp tall and scrolls inside the dialog.
                        LazyColumn(modifier = Modifier.heightIn(max = 140.dp)) { DebtPaymentItemContent(history) }
                    }
                    FenlalorTextField(value = amt.value, onValueChange = { amt.value = it }, label = amountCollectedNowLabel, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                }
            },
            confirmButton = {
                // A blank or zero amount collects nothing and leaves the dialog open.
                Button(
                    onClick = {
                        val value = amt.value.toDoubleOrNull() ?: 0.0
                        if (value > 0) scope.launch { settleDebtAndNotify(ctx, value, erp, debt, settleDebtTarget) }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.emerald, contentColor = Color(0xFF04140D)),
                    content = collectAndDepositLabel
                )
            },
            dismissButton = { OutlinedButton(onClick = { settleDebtTarget.value = null }, content = closeOutlinedLabel) }
        )
    }

    // The fields are remembered without a key, so they stay filled while the dialog shows and
    // start empty the next time it opens.
    if (showAddDebt.value) {
        val cname = remember { mutableStateOf("") }
        val amt = remember { mutableStateOf("") }
        val notes = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showAddDebt.value = false },
            containerColor = FenlalorColors.cardElevated,
            title = registerDebtLabel,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    FenlalorTextField(value = cname.value, onValueChange = { cname.value = it }, label = customerNameLabel, singleLine = true)
                    FenlalorTextField(value = amt.value, onValueChange = { amt.value = it }, label = amountLabel, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    FenlalorTextField(value = notes.value, onValueChange = { notes.value = it }, label = debtNotesLabel)
                }
            },
            confirmButton = {
                // Name and a positive amount are required.
                Button(
                    onClick = {
                        val value = amt.value.toDoubleOrNull() ?: 0.0
                        if (cname.value.isNotBlank() && value > 0) scope.launch { addDebtAndClose(erp, value, cname, notes, showAddDebt) }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002)),
                    content = saveDialogLabel
                )
            },
            dismissButton = { OutlinedButton(onClick = { showAddDebt.value = false }, content = debtCancelOutlinedLabel) }
        )
    }

    // Like the debt dialog, its fields start empty on each opening because they leave composition
    // when it closes.
    if (showNewPlan) {
        // No customer is picked at first, so confirm does nothing until a chip is chosen.
        val picked = remember { mutableStateOf<CustomerItem?>(null) }
        val total = remember { mutableStateOf("") }
        val down = remember { mutableStateOf("") }
        val months = remember { mutableStateOf("") }
        val gName = remember { mutableStateOf("") }
        val gPhone = remember { mutableStateOf("") }
        val gNid = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showNewPlan = false },
            containerColor = FenlalorColors.cardElevated,
            title = newInstallmentPlanTitle,
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The chips come from the loaded customer list, which the customers tab's
                    // search text filters, so a search still in effect limits who can be picked.
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { CustomerChipItem(customers.value, picked) }
                    FenlalorTextField(value = total.value, onValueChange = { total.value = it }, label = totalAmountLabel, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    FenlalorTextField(value = down.value, onValueChange = { down.value = it }, label = downPaymentLabel, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    FenlalorTextField(value = months.value, onValueChange = { months.value = it }, label = monthsCountLabel, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    FenlalorTextField(value = gName.value, onValueChange = { gName.value = it }, label = guarantorNameLabel, singleLine = true)
                    FenlalorTextField(value = gPhone.value, onValueChange = { gPhone.value = it }, label = guarantorPhoneLabel, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                    FenlalorTextField(value = gNid.value, onValueChange = { gNid.value = it }, label = guarantorNationalIdLabel, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                }
            },
            confirmButton = {
                // A picked customer, a positive total and at least one month are required.
                Button(
                    onClick = {
                        val cust = picked.value
                        val t = total.value.toDoubleOrNull() ?: 0.0
                        val m = months.value.toIntOrNull() ?: 0
                        if (cust != null && t > 0 && m > 0) scope.launch {
                            // A blank or invalid down payment is sent as 0.0; the dialog closes
                            // only after the insert returns.
                            withContext(Dispatchers.IO) { erp.createInstallmentPlan(cust, t, down.value.toDoubleOrNull() ?: 0.0, m, gName.value, gPhone.value, gNid.value) }
                            showNewPlan = false
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002)),
                    content = createTableLabel
                )
            },
            dismissButton = { OutlinedButton(onClick = { showNewPlan = false }, content = cancelDialogLabel) }
        )
    }

    // Destructures the target into the plan and its payments.
    paymentsForPlan.value?.let { (plan, payments) ->
        AlertDialog(
            onDismissRequest = { paymentsForPlan.value = null },
            containerColor = FenlalorColors.cardElevated,
            title = { Text("أقساط ${plan.customerName}", color = FenlalorColors.goldSoft) },
            text = {
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Payments are keyed by id, and their content type is always null.
                    items(payments.size, key = InstallmentPaymentKey({ (it as InstallmentPaymentItem).id }, payments), contentType = InstallmentPaymentContentType(InstallmentPaymentNullContentType, payments)) { index ->
                        with(InstallmentPaymentItemContent(payments, scope, erp, plan, paymentsForPlan)) { invoke(index) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { paymentsForPlan.value = null }, content = closeTextLabel) }
        )
    }

    // The warning and its confirm act on whichever tab is active.
    if (showClearWarn.value) {
        // activeTab only takes 0, 1 or 2, which index this list and the name and count lists
        // below.
        val tbl = listOf("customers", "debts", "installments")[activeTab]
        // The clear removes every customer, so the count is read without the search query.
        var customersTotal by remember { mutableIntStateOf(customers.value.size) }
        // Until this read returns the count is the size of the filtered list; a later tick reruns
        // it.
        LaunchedEffect(tick) { withContext(Dispatchers.IO) { customersTotal = erp.getCustomers().size } }
        ClearTableWarningDialog(
            tableName = listOf("العملاء", "الديون", "الأقساط")[activeTab],
            itemsCount = listOf(customersTotal, debts.size, plans.size)[activeTab],
            onDismiss = { showClearWarn.value = false },
            onConfirm = { scope.launch { ClearTableConfirm(core, tbl, tbl, showClearWarn).execute() } }
        )
    }
}
