/*
 * Builds a six-tab Compose screen over supplier, purchase, supplier payment, used device, serial
 * and sales return records, backed by one StoreRepository and one StoreErpRepository. Data flows
 * one way: effects keyed on the shared SyncCoordinator tick, and on the serial and product search
 * texts, reload the lists on Dispatchers.IO into remembered state, and the tab index picks which
 * list the LazyColumn draws. Each add or edit action only sets a nullable target or a boolean
 * flag. The matching dialog at the bottom of SupplyUsedScreen reads that state, keeps its own form
 * fields, and writes through a repository in a launched coroutine. The functions and small classes
 * after the screen draw the cards and chips and set the dialog targets when clicked.
 */
package com.fenlalor.storesystem.ui.screens

import android.widget.Toast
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.AssignmentReturn
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.rounded.LocalShipping
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.QrCode2
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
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
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.data.model.ProductSerialItem
import com.fenlalor.storesystem.data.model.PurchaseCartLine
import com.fenlalor.storesystem.data.model.PurchaseItem
import com.fenlalor.storesystem.data.model.SaleItem
import com.fenlalor.storesystem.data.model.SalesReturnItem
import com.fenlalor.storesystem.data.model.SupplierItem
import com.fenlalor.storesystem.data.model.SupplierPaymentItem
import com.fenlalor.storesystem.data.model.UsedDeviceItem
import com.fenlalor.storesystem.sync.SyncCoordinator
import com.fenlalor.storesystem.ui.theme.EmptyStateBanner
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.FenlalorSegmentedTabs
import com.fenlalor.storesystem.ui.theme.FenlalorTextField
import com.fenlalor.storesystem.ui.theme.StatusPill
import com.fenlalor.storesystem.ui.theme.fmtMoney
import com.fenlalor.storesystem.ui.theme.fmtQty

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Tab titles in index order. The two `when (tab)` blocks and the add-button label list rely on
 * this order (0 suppliers through 5 returns, with 5 reached by `else`), so adding or moving a tab
 * means changing all three together.
 */
private val supplyUsedTabs = listOf("الموردون", "المشتريات", "مدفوعات الموردين", "المستعمل", "السيريال والضمان", "المرتجعات")
/**
 * Used-device status texts that the filter chips offer. The same literals are compared directly in
 * the sold-button check and in the status pill colours, so changing a text here without changing
 * those comparisons makes the filter and the colours disagree.
 */
private val usedStatuses = listOf("متاح", "مباع")
/**
 * Payment choices for buying a used device. The first entry is the dialog's default, and the
 * chosen string is handed unchanged to saveUsedDevice.
 */
private val usedPayModes = listOf("من الخزنة", "آجل")
/**
 * Refund choices for a sales return. The first entry is the default, and the chosen string is
 * passed as-is to addSalesReturn.
 */
private val refundTypes = listOf("نقدي", "استبدال")

/**
 * Suppliers and their payments, purchases, used devices, serials and warranty, and sales returns,
 * one tab each, with the dialogs that add to them.
 */
@Composable
fun SupplyUsedScreen() {
    // Context used to build both repositories and to show the purchase error toast.
    val ctx = LocalContext.current
    // Scope tied to this composition; the save coroutines launched from the dialogs are cancelled
    // if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Remembered so one repository instance is kept across recompositions instead of a new one on
    // every redraw.
    val core = remember { StoreRepository(ctx) }
    val erp = remember { StoreErpRepository(ctx) }
    // Every write of the repositories bumps this tick, and the lists reload on it.
    val tick by SyncCoordinator.dataChangedTick.collectAsState()

    // Selected tab, 0..5. A value outside that range would make the add-button label lookup throw.
    var tab by remember { mutableIntStateOf(0) }
    // Each list starts empty, so its empty-state banner shows until the first load finishes.
    var suppliers by remember { mutableStateOf<List<SupplierItem>>(emptyList()) }
    var purchases by remember { mutableStateOf<List<PurchaseItem>>(emptyList()) }
    var payments by remember { mutableStateOf<List<SupplierPaymentItem>>(emptyList()) }
    var used by remember { mutableStateOf<List<UsedDeviceItem>>(emptyList()) }
    var serials by remember { mutableStateOf<List<ProductSerialItem>>(emptyList()) }
    var returns by remember { mutableStateOf<List<SalesReturnItem>>(emptyList()) }
    // Serial search text. It has its own effect because only the serial list depends on it.
    var serialQuery by remember { mutableStateOf("") }
    // Null means no status filter. A chip sets it to one exact status string.
    val usedFilter = remember { mutableStateOf<String?>(null) }
    // One product search serves the purchase, serial and return dialogs.
    val productSearch = remember { mutableStateOf("") }
    // Product matches for the current productSearch text, filled by ProductSearchLoader.
    val products = remember { mutableStateOf<List<ProductItem>>(emptyList()) }

    // Dialog targets: each dialog shows while its state is set.
    val editingSupplier = remember { mutableStateOf<SupplierItem?>(null) }
    // Supplier whose payment dialog is open; null hides the dialog.
    val paySupplierTarget = remember { mutableStateOf<SupplierItem?>(null) }
    // Used device whose detail dialog is open; null hides it.
    val selectedUsed = remember { mutableStateOf<UsedDeviceItem?>(null) }
    // Flags for the four add dialogs. Only the flag for the current tab is set by the add button.
    val showPurchase = remember { mutableStateOf(false) }
    val showAddUsed = remember { mutableStateOf(false) }
    val showAddSerial = remember { mutableStateOf(false) }
    val showReturn = remember { mutableStateOf(false) }

    // Restarts whenever the tick changes, cancelling a load still running for the previous tick.
    // The five reads run one after another on the IO dispatcher, and each assignment updates its
    // snapshot state.
    LaunchedEffect(tick) {
        withContext(Dispatchers.IO) {
            suppliers = erp.getSuppliers()
            purchases = erp.getPurchases()
            payments = erp.getSupplierPayments()
            used = erp.getUsedDevices()
            returns = erp.getSalesReturns()
        }
    }
    // Keyed on the query as well as the tick, so each keystroke in the serial search restarts the
    // fetch with the new text.
    LaunchedEffect(tick, serialQuery) { withContext(Dispatchers.IO) { serials = erp.getSerials(serialQuery) } }
    // ProductSearchLoader is built and invoked in one step. Because productSearch is shared, text
    // typed in one dialog is still there when another dialog opens.
    LaunchedEffect(tick, productSearch.value) { withContext(Dispatchers.IO) { ProductSearchLoader(core, productSearch, products)() } }

    // Layout from top to bottom: tab strip, toolbar row, then the list, which takes the remaining
    // height.
    Column(modifier = Modifier.fillMaxSize().padding(10.dp)) {
        // Scrollable because six titles may not fit the width.
        FenlalorSegmentedTabs(tabs = supplyUsedTabs, selectedIndex = tab, onSelect = { tab = it }, scrollable = true)
        Spacer(Modifier.height(8.dp))
        // The left part of the toolbar depends on the tab (status chips, serial search, or a
        // spacer); the add button sits on the right.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            when (tab) {
                // Shown only on the used-device tab; weight(1f) lets the chips take the space
                // before the button.
                3 -> LazyRow(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each status string is its own key, so the entries of usedStatuses must stay
                    // distinct, or the lazy row rejects the duplicate key.
                    items(usedStatuses.size, key = UsedStatusChipKey({ it }, usedStatuses), contentType = UsedStatusChipContentType(UsedStatusChipNullContentType, usedStatuses)) {
                        // A fresh UsedStatusChipItem is built for each row and called with the
                        // item scope and index.
                        UsedStatusChipItem(usedStatuses, usedFilter)(this, it)
                    }
                }
                // Changing the text updates serialQuery, which restarts the serial effect keyed on
                // it.
                4 -> FenlalorTextField(value = serialQuery, onValueChange = { serialQuery = it }, modifier = Modifier.weight(1f), placeholder = { Text("ابحث بالسيريال أو اسم الصنف") }, leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) }, singleLine = true)
                else -> Spacer(Modifier.weight(1f))
            }
            // Supplier payments are made from the supplier's card, so that tab has no add button.
            if (tab != 2) {
                // Each tab except payments gets this button, and its action depends on the tab.
                Button(
                    onClick = {
                        when (tab) {
                            // Opens the same dialog used for editing, with a default SupplierItem
                            // as the target.
                            0 -> editingSupplier.value = SupplierItem()
                            // Flags only open dialogs; the form state lives inside each dialog
                            // block.
                            1 -> showPurchase.value = true
                            3 -> showAddUsed.value = true
                            4 -> showAddSerial.value = true
                            else -> showReturn.value = true
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002))
                ) {
                    // The label is indexed by tab. The third entry is empty because the payments
                    // tab never shows this button. Example: tab 3 gives the fourth label, the one
                    // for buying a used device.
                    Text(listOf("+ مورد", "+ فاتورة شراء", "", "+ شراء مستعمل", "+ سيريال", "+ مرتجع")[tab], fontWeight = FontWeight.Bold)
                }
            }
        }
        // Gap between the toolbar and the list.
        Spacer(Modifier.height(8.dp))

        // weight(1f) gives the list the height left after the tabs and toolbar.
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only one branch contributes items, so switching tabs replaces the whole list
            // content.
            when (tab) {
                0 -> {
                    // Copied into a local so the count, the key function and the row content all
                    // read the same list instance.
                    val list = suppliers
                    // The banner item is emitted only for an empty list, so it never sits beside
                    // real rows.
                    if (list.isEmpty()) item { EmptyStateBanner(Icons.Rounded.LocalShipping, "لا يوجد موردون بعد") }
                    // The key casts each element to SupplierItem and uses its id. Ids must be
                    // unique within the list, or the lazy column rejects the duplicate key.
                    items(list.size, key = SupplierListKey({ (it as SupplierItem).id }, list), contentType = SupplierListContentType(SupplierListKeyDefault, list)) {
                        // Gets both dialog targets, so a card can open either the edit dialog or
                        // the payment dialog.
                        SupplierItemContent(list, editingSupplier, paySupplierTarget)(this, it)
                    }
                }
                // Purchases tab: same pattern of empty banner plus rows keyed by id.
                1 -> {
                    // Local copy for the same reason as the suppliers list.
                    val list = purchases
                    // Shown only when no purchases are loaded.
                    if (list.isEmpty()) item { EmptyStateBanner(Icons.AutoMirrored.Rounded.ReceiptLong, "لا توجد فواتير شراء") }
                    // The key relies on every purchase id in the list being distinct.
                    items(list.size, key = PurchaseListKey({ (it as PurchaseItem).id }, list), contentType = PurchaseListContentType(SupplierItemKeyNull(), list)) {
                        // PurchaseItemContent draws the row at this index.
                        PurchaseItemContent(list)(this, it)
                    }
                }
                // Payments tab. It is read-only here, since payments are entered from the supplier
                // card.
                2 -> {
                    val list = payments
                    // Shown only when no payments are loaded.
                    if (list.isEmpty()) item { EmptyStateBanner(Icons.AutoMirrored.Rounded.ReceiptLong, "لا توجد مدفوعات للموردين") }
                    // The content type comes from SupplierPaymentListNullContentType, which
                    // returns null for every item, so all rows share one type.
                    items(list.size, key = SupplierPaymentListKey({ (it as SupplierPaymentItem).id }, list), contentType = SupplierPaymentListContentType(SupplierPaymentListNullContentType, list)) {
                        // SupplierPaymentContent looks up the item at this index and draws it as a
                        // FenlalorCard holding SupplierPaymentCardBody.
                        SupplierPaymentContent(list)(this, it)
                    }
                }
                // Used-device tab. It is the only list filtered on screen rather than in the
                // repository.
                3 -> {
                    // Recomputed on each composition of the list. Example: with the filter set to
                    // the first status, a device whose status is the second one is dropped; with
                    // null, every device stays.
                    val list = used.filter { usedFilter.value == null || it.status == usedFilter.value }
                    // Also shown when devices exist but none match the chosen status.
                    if (list.isEmpty()) item { EmptyStateBanner(Icons.Rounded.PhoneAndroid, "لا توجد أجهزة مستعملة") }
                    // Keys come from the filtered list, so the ids only need to be unique among
                    // the devices that are shown.
                    items(list.size, key = UsedItemKey({ (it as UsedDeviceItem).id }, list), contentType = UsedItemContentType(UsedItemKeyNull(), list)) {
                        // Gets selectedUsed so that a tap can open the detail dialog.
                        SupplyUsedItemContent(list, selectedUsed)(this, it)
                    }
                }
                // Serial tab. This list is already narrowed by serialQuery when it is fetched.
                4 -> {
                    val list = serials
                    // Shown when the query matches nothing, as well as when no serials exist.
                    if (list.isEmpty()) item { EmptyStateBanner(Icons.Rounded.QrCode2, "لا توجد سيريالات") }
                    // Keyed by serial id; every row gets a null content type.
                    items(list.size, key = ProductSerialListKey({ (it as ProductSerialItem).id }, list), contentType = ProductSerialListContentType(ProductSerialListNullContentType, list)) {
                        // ProductSerialContent draws the serial row at this index.
                        ProductSerialContent(list)(this, it)
                    }
                }
                else -> {
                    // The else branch covers tab 5, the sales returns.
                    val list = returns
                    // Shown only when no returns are loaded.
                    if (list.isEmpty()) item { EmptyStateBanner(Icons.AutoMirrored.Rounded.AssignmentReturn, "لا توجد مرتجعات") }
                    // Keyed by return id; every row gets a null content type.
                    items(list.size, key = SalesReturnListKey({ (it as SalesReturnItem).id }, list), contentType = SalesReturnListContentType(SalesReturnListNullContentType, list)) {
                        // SalesReturnContent draws the return row at this index.
                        SalesReturnContent(list)(this, it)
                    }
                }
            }
        }
    }

    // ── Dialogs ──

    editingSupplier.value?.let { sup ->
        // A supplier with id 0 is a new one; saving it inserts a row.
        val name = remember(sup) { mutableStateOf(sup.name) }
        // Keyed on sup, so opening a different supplier, or a fresh blank one, resets the fields
        // to that item's stored values instead of keeping text from the last dialog.
        val phone = remember(sup) { mutableStateOf(sup.phone) }
        val address = remember(sup) { mutableStateOf(sup.address) }
        // Dismissing clears the target, which removes the dialog and forgets its fields.
        AlertDialog(
            onDismissRequest = { editingSupplier.value = null },
            containerColor = FenlalorColors.cardElevated,
            title = { Text(if (sup.id > 0) "تعديل بيانات المورد" else "مورد جديد", color = FenlalorColors.goldSoft) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Bound to the local name state; nothing is written until save.
                    FenlalorTextField(value = name.value, onValueChange = { name.value = it }, label = { Text("اسم المورد") }, singleLine = true)
                    // The phone keyboard is a hint only; any text typed is kept as entered.
                    FenlalorTextField(value = phone.value, onValueChange = { phone.value = it }, label = { Text("رقم الهاتف") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                    // Multi-line because singleLine is not set.
                    FenlalorTextField(value = address.value, onValueChange = { address.value = it }, label = { Text("العنوان") })
                }
            },
            confirmButton = {
                // The name is required; a blank name leaves the dialog open.
                Button(
                    onClick = { if (name.value.isNotBlank()) scope.launch { saveSupplier(erp, sup, name, phone, address, editingSupplier) } },
                    colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002))
                ) { Text("حفظ", fontWeight = FontWeight.Bold) }
            },
            dismissButton = { OutlinedButton(onClick = { editingSupplier.value = null }) { Text("إلغاء") } }
        )
    }

    // sup is the supplier captured when the pay button was tapped, so the dialog shows that
    // snapshot rather than a live record.
    paySupplierTarget.value?.let { sup ->
        val amount = remember(sup) { mutableStateOf("") }
        val notes = remember(sup) { mutableStateOf("") }
        // Whether the payment should also come out of the cash box. The flag is handed to
        // recordSupplierPaymentAndClear.
        val dedSafe = remember(sup) { mutableStateOf(false) }
        // Dismissing clears the target and closes the dialog without paying.
        AlertDialog(
            onDismissRequest = { paySupplierTarget.value = null },
            containerColor = FenlalorColors.cardElevated,
            title = { Text("سداد للمورد: ${sup.name}", color = FenlalorColors.goldSoft) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Balance as it stood when the supplier list was last loaded.
                    Text("الرصيد المستحق: ${fmtMoney(sup.balance)}", color = FenlalorColors.amber, fontWeight = FontWeight.Bold)
                    FenlalorTextField(value = amount.value, onValueChange = { amount.value = it }, label = { Text("المبلغ المدفوع") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    // Free-text notes passed along with the payment.
                    FenlalorTextField(value = notes.value, onValueChange = { notes.value = it }, label = { Text("ملاحظات") })
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Unchecked by default.
                        Checkbox(checked = dedSafe.value, onCheckedChange = { dedSafe.value = it })
                        Text("خصم المبلغ من الخزنة", color = FenlalorColors.textPrimary)
                    }
                }
            },
            confirmButton = {
                // A blank or zero amount pays nothing (recordSupplierPayment ignores it) and leaves the dialog open.
                Button(
                    onClick = {
                        val a = amount.value.toDoubleOrNull() ?: 0.0
                        if (a > 0) scope.launch { recordSupplierPaymentAndClear(erp, sup, a, notes, dedSafe, paySupplierTarget) }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.emerald, contentColor = Color(0xFF04140D))
                ) { Text("تسجيل الدفعة", fontWeight = FontWeight.Bold) }
            },
            dismissButton = { OutlinedButton(onClick = { paySupplierTarget.value = null }) { Text("إلغاء") } }
        )
    }

    // remember inside this if is forgotten when showPurchase turns false, so every new invoice
    // starts with a blank form and an empty cart.
    if (showPurchase.value) {
        // Chosen supplier; saving does nothing while it is null.
        val sup = remember { mutableStateOf<SupplierItem?>(null) }
        // Product currently picked for the next line.
        val prod = remember { mutableStateOf<ProductItem?>(null) }
        // Cost text. Picking a product chip overwrites it with that product's buyPrice.
        val costStr = remember { mutableStateOf("") }
        // Quantity defaults to one unit.
        val qtyStr = remember { mutableStateOf("1") }
        // Amount paid now; blank parses to 0.0 on save.
        val paidStr = remember { mutableStateOf("") }
        // Notes saved with the invoice.
        val notes = remember { mutableStateOf("") }
        // A snapshot state list, so adding a line recomposes the line texts and the total.
        val cart = remember { mutableStateListOf<PurchaseCartLine>() }
        // Read from the shared products state, so the chips follow productSearch as it changes.
        val productList = products.value
        AlertDialog(
            onDismissRequest = { showPurchase.value = false },
            containerColor = FenlalorColors.cardElevated,
            title = { Text("فاتورة شراء من مورد", color = FenlalorColors.goldSoft) },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Caption for the supplier chips below.
                    Text("المورد", color = FenlalorColors.textMuted, fontSize = 12.sp)
                    // Supplier chips come from the loaded suppliers list, keyed by supplier id.
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Each chip gets sup, so a tap makes that supplier the selection.
                        items(suppliers.size, key = SupplierChipsKey({ (it as SupplierItem).id }, suppliers), contentType = SupplierChipsContentType(SupplierChipsKeyDefault, suppliers)) { SupplierChipContent(suppliers, sup)(this, it) }
                    }
                    // Editing this text restarts the product search effect through productSearch.
                    FenlalorTextField(value = productSearch.value, onValueChange = { productSearch.value = it }, label = { Text("بحث عن صنف (اسم / باركود)") }, singleLine = true)
                    // Product chips for the current search results.
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // ProductChipContent also gets costStr, so it can fill the cost field when
                        // a product is picked.
                        items(productList.size, key = ProductChipsKey({ (it as ProductItem).id }, productList), contentType = ProductChipsContentType(ProductChipsKeyDefault, productList)) { ProductChipContent(productList, prod, costStr)(this, it) }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        FenlalorTextField(value = qtyStr.value, onValueChange = { qtyStr.value = it }, modifier = Modifier.weight(1f), label = { Text("الكمية") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                        // Cost per unit. It falls back to the product's buyPrice if the text is
                        // not a number.
                        FenlalorTextField(value = costStr.value, onValueChange = { costStr.value = it }, modifier = Modifier.weight(1f), label = { Text("سعر الشراء") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    }
                    // A line needs a picked product and a quantity above zero; otherwise the tap
                    // is ignored.
                    OutlinedButton(onClick = {
                        val p = prod.value
                        val q = qtyStr.value.toDoubleOrNull() ?: 0.0
                        if (p != null && q > 0) {
                            // Example: quantity "2", cost "abc", buyPrice 150 gives a line of
                            // (product, 2.0, 150.0). A blank cost falls back to buyPrice the same
                            // way.
                            cart.add(PurchaseCartLine(p, q, costStr.value.toDoubleOrNull() ?: p.buyPrice))
                            // Clears the pick so the next line needs a new chip tap; the quantity
                            // and cost texts stay as they were.
                            prod.value = null
                        }
                    }) { Text("إضافة الصنف للفاتورة") }
                    // One summary text per line, using the line's own lineTotal.
                    cart.forEach { line ->
                        Text("${line.product.name} × ${fmtQty(line.quantity)} = ${fmtMoney(line.lineTotal)}", color = FenlalorColors.textPrimary, fontSize = 12.sp)
                    }
                    // The invoice total is the sum of lineTotal over all lines; it appears only
                    // once there is a line.
                    if (cart.isNotEmpty()) Text("الإجمالي: ${fmtMoney(cart.sumOf { it.lineTotal })}", color = FenlalorColors.gold, fontWeight = FontWeight.Bold)
                    // Decimal keyboard only; the value is parsed on save.
                    FenlalorTextField(value = paidStr.value, onValueChange = { paidStr.value = it }, label = { Text("المدفوع الآن") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    // Notes saved with the invoice.
                    FenlalorTextField(value = notes.value, onValueChange = { notes.value = it }, label = { Text("ملاحظات") })
                }
            },
            confirmButton = {
                // A supplier is required. With no lines added, the picked product is bought alone;
                // otherwise the lines make one invoice, and an empty one is refused with the
                // repository's message.
                Button(
                    onClick = {
                        val s = sup.value
                        val p = prod.value
                        val q = qtyStr.value.toDoubleOrNull() ?: 0.0
                        val paid = paidStr.value.toDoubleOrNull() ?: 0.0
                        if (s != null) scope.launch {
                            // The single-product path is taken only when nothing was added to the
                            // cart and a picked product has a positive quantity; any other case
                            // goes to the multi-item call.
                            if (cart.isEmpty() && p != null && q > 0) {
                                // Same cost fallback as when adding a line. Example: cost "",
                                // buyPrice 80, quantity 3 saves 3 units at 80.0.
                                withContext(Dispatchers.IO) { erp.addPurchase(s, p, q, costStr.value.toDoubleOrNull() ?: p.buyPrice, paid, notes.value) }
                                // Runs after addPurchase returns. Its result is not examined
                                // before the dialog closes.
                                showPurchase.value = false
                            } else {
                                // toList copies the cart, so the IO work sees fixed lines. The
                                // returned Result decides between closing the dialog and showing a
                                // toast.
                                withContext(Dispatchers.IO) { erp.addMultiItemPurchase(s, cart.toList(), paid, notes.value) }
                                    .onSuccess { showPurchase.value = false }
                                    .onFailure { Toast.makeText(ctx, it.message, Toast.LENGTH_SHORT).show() }
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002))
                ) { Text("حفظ الفاتورة", fontWeight = FontWeight.Bold) }
            },
            dismissButton = { OutlinedButton(onClick = { showPurchase.value = false }) { Text("إلغاء") } }
        )
    }

    // Like the purchase dialog, these fields are forgotten when the flag turns false, so each
    // opening starts blank.
    if (showAddUsed.value) {
        // Seller name and contact details below are optional; only the model is checked.
        val seller = remember { mutableStateOf("") }
        val phone = remember { mutableStateOf("") }
        // Numeric keyboard only; the text is passed on as typed.
        val nid = remember { mutableStateOf("") }
        // The only field checked before saving.
        val model = remember { mutableStateOf("") }
        // IMEI or serial text, passed as typed.
        val imei = remember { mutableStateOf("") }
        // Starts from the condition text that a default UsedDeviceItem carries.
        val cond = remember { mutableStateOf(UsedDeviceItem().condition) }
        // Details and accessories, multi-line.
        val details = remember { mutableStateOf("") }
        // Buy and sell prices stay as text here; both go to saveUsedDevice unparsed.
        val buyStr = remember { mutableStateOf("") }
        val sellStr = remember { mutableStateOf("") }
        // Starts on the first pay mode.
        val payMode = remember { mutableStateOf(usedPayModes[0]) }
        // Dismissing clears the flag and drops every field.
        AlertDialog(
            onDismissRequest = { showAddUsed.value = false },
            containerColor = FenlalorColors.cardElevated,
            title = { Text("شراء جهاز مستعمل", color = FenlalorColors.goldSoft) },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Model field. It is the one the save button checks.
                    FenlalorTextField(value = model.value, onValueChange = { model.value = it }, label = { Text("موديل الجهاز") }, singleLine = true)
                    // IMEI or serial of the device.
                    FenlalorTextField(value = imei.value, onValueChange = { imei.value = it }, label = { Text("IMEI / السيريال") }, singleLine = true)
                    // Condition, prefilled from the default above.
                    FenlalorTextField(value = cond.value, onValueChange = { cond.value = it }, label = { Text("حالة الجهاز") }, singleLine = true)
                    // Multi-line because singleLine is not set.
                    FenlalorTextField(value = details.value, onValueChange = { details.value = it }, label = { Text("التفاصيل والملحقات") })
                    // Seller's name.
                    FenlalorTextField(value = seller.value, onValueChange = { seller.value = it }, label = { Text("اسم البائع") }, singleLine = true)
                    // Phone keyboard hint only.
                    FenlalorTextField(value = phone.value, onValueChange = { phone.value = it }, label = { Text("هاتف البائع") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                    // Numeric keyboard hint only.
                    FenlalorTextField(value = nid.value, onValueChange = { nid.value = it }, label = { Text("الرقم القومي") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    // Parsed, if at all, inside saveUsedDevice.
                    FenlalorTextField(value = buyStr.value, onValueChange = { buyStr.value = it }, label = { Text("سعر الشراء") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    // Same as the buy price.
                    FenlalorTextField(value = sellStr.value, onValueChange = { sellStr.value = it }, label = { Text("سعر البيع") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    // Row of the two pay-mode chips.
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // payMode holds one string, so exactly one chip shows as selected.
                        usedPayModes.forEach { m -> FilterChip(selected = payMode.value == m, onClick = { payMode.value = m }, label = { Text(m) }) }
                    }
                }
            },
            confirmButton = {
                // The device model is required; a blank model leaves the dialog open.
                Button(
                    onClick = { if (model.value.isNotBlank()) scope.launch { saveUsedDevice(ctx, erp, seller, phone, nid, model, imei, cond, details, buyStr, sellStr, payMode, showAddUsed) } },
                    colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002))
                ) { Text("تسجيل الشراء", fontWeight = FontWeight.Bold) }
            },
            dismissButton = { OutlinedButton(onClick = { showAddUsed.value = false }) { Text("إلغاء") } }
        )
    }

    // Opened by a tap on a used-device card; u is the device as it was when tapped.
    selectedUsed.value?.let { u ->
        AlertDialog(
            onDismissRequest = { selectedUsed.value = null },
            containerColor = FenlalorColors.cardElevated,
            title = { Text(u.deviceModel, color = FenlalorColors.goldSoft) },
            text = { Column(verticalArrangement = Arrangement.spacedBy(4.dp)) { usedItemCardContent(item = u) } },
            confirmButton = {
                if (u.status != "مباع") {
                    // Shown only while the status differs from the sold literal. After
                    // markUsedDeviceSold returns, the dialog closes, and the list shows the new
                    // status once it reloads.
                    Button(
                        onClick = { scope.launch { withContext(Dispatchers.IO) { erp.markUsedDeviceSold(u) }; selectedUsed.value = null } },
                        colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.emerald, contentColor = Color(0xFF04140D))
                    ) { Text("تم البيع", fontWeight = FontWeight.Bold) }
                }
            },
            dismissButton = {
                Row {
                    // Deletion goes through the core StoreRepository, not erp, and runs on a
                    // single tap with no confirmation step. selectedUsed is passed to
                    // deleteUsedDevice.
                    TextButton(onClick = { scope.launch { deleteUsedDevice(core, u, selectedUsed) } }) { Text("حذف", color = FenlalorColors.rose) }
                    // Closes without changing anything.
                    OutlinedButton(onClick = { selectedUsed.value = null }) { Text("إغلاق") }
                }
            }
        )
    }

    // Fields reset on each opening because they are remembered inside the flag check.
    if (showAddSerial.value) {
        // Picked product; both it and a non-blank serial are needed to save.
        val prod = remember { mutableStateOf<ProductItem?>(null) }
        // Serial text, passed to addSerial as typed.
        val serial = remember { mutableStateOf("") }
        // Defaults to "12". On save, text that is not a whole number becomes 0; for example "6.5"
        // saves 0 months.
        val months = remember { mutableStateOf("12") }
        // Shares the product results with the purchase and return dialogs.
        val productList = products.value
        // Dismissing clears the flag.
        AlertDialog(
            onDismissRequest = { showAddSerial.value = false },
            containerColor = FenlalorColors.cardElevated,
            title = { Text("إضافة سيريال لصنف", color = FenlalorColors.goldSoft) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Same shared productSearch as the other dialogs, so earlier search text
                    // carries over.
                    FenlalorTextField(value = productSearch.value, onValueChange = { productSearch.value = it }, label = { Text("بحث عن صنف (اسم / باركود)") }, singleLine = true)
                    // Chips for the current product results.
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Keyed by product id; every chip gets a null content type.
                        items(productList.size, key = SerialProductChipKey({ (it as ProductItem).id }, productList), contentType = SerialProductChipContentType(SerialProductChipNullContentType, productList)) {
                            // SerialProductChipItem gets prod, so a tap sets the product for the
                            // serial.
                            SerialProductChipItem(productList, prod)(this, it)
                        }
                    }
                    // Serial or IMEI of the unit.
                    FenlalorTextField(value = serial.value, onValueChange = { serial.value = it }, label = { Text("السيريال / IMEI") }, singleLine = true)
                    // Numeric keyboard; it is parsed with toIntOrNull on save.
                    FenlalorTextField(value = months.value, onValueChange = { months.value = it }, label = { Text("مدة الضمان (شهور)") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                }
            },
            confirmButton = {
                // A picked product and a serial are required.
                Button(
                    onClick = {
                        val p = prod.value
                        if (p != null && serial.value.isNotBlank()) scope.launch {
                            // Example: months "24" passes 24; an empty field passes 0.
                            withContext(Dispatchers.IO) { erp.addSerial(p, serial.value, months.value.toIntOrNull() ?: 0) }
                            // Closes after the write returns, without checking any result.
                            showAddSerial.value = false
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002))
                ) { Text("حفظ", fontWeight = FontWeight.Bold) }
            },
            dismissButton = { OutlinedButton(onClick = { showAddSerial.value = false }) { Text("إلغاء") } }
        )
    }

    // Every field, including the loaded sales, is dropped when the dialog closes.
    if (showReturn.value) {
        // Sales to pick the original invoice from, loaded when the dialog opens.
        val sales = remember { mutableStateOf<List<SaleItem>>(emptyList()) }
        // Optional original sale; it stays null when none is picked.
        val origSale = remember { mutableStateOf<SaleItem?>(null) }
        // Returned product; it is required to save.
        val prod = remember { mutableStateOf<ProductItem?>(null) }
        // Refund amount text. The sale and product chips can overwrite it.
        val amtStr = remember { mutableStateOf("") }
        // Quantity defaults to one unit.
        val qtyStr = remember { mutableStateOf("1") }
        // Customer name, optional.
        val customer = remember { mutableStateOf("") }
        // Return reason or notes.
        val notes = remember { mutableStateOf("") }
        // Starts on the first refund type.
        val refundType = remember { mutableStateOf(refundTypes[0]) }
        // Keyed on Unit, so it runs once per opening and is not refreshed by the tick while the
        // dialog stays open.
        LaunchedEffect(Unit) { sales.value = withContext(Dispatchers.IO) { core.getSales() } }
        // Empty until the sales load finishes, so no sale chips show at first.
        val saleList = sales.value
        // Shares product results with the other dialogs.
        val productList = products.value
        // Dismissing clears the flag and drops all fields.
        AlertDialog(
            onDismissRequest = { showReturn.value = false },
            containerColor = FenlalorColors.cardElevated,
            title = { Text("مرتجع مبيعات", color = FenlalorColors.goldSoft) },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Caption for the optional sale chips.
                    Text("الفاتورة الأصلية (اختياري)", color = FenlalorColors.textMuted, fontSize = 12.sp)
                    // Sale chips for the loaded sales.
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Keyed by sale id. ReturnSaleChipItem receives origSale and amtStr.
                        items(saleList.size, key = ReturnSaleChipKey({ it.id }, saleList), contentType = ReturnSaleChipContentType(ReturnSaleChipNullContentType, saleList)) {
                            ReturnSaleChipItem(saleList, origSale, amtStr)(this, it)
                        }
                    }
                    // Same shared search text as the purchase and serial dialogs.
                    FenlalorTextField(value = productSearch.value, onValueChange = { productSearch.value = it }, label = { Text("بحث عن صنف (اسم / باركود)") }, singleLine = true)
                    // Product chips for the current search results.
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Keyed by product id; every chip gets a null content type.
                        items(productList.size, key = ReturnProductChipKey({ it.id }, productList), contentType = ReturnProductChipContentType(ReturnProductChipNullContentType, productList)) {
                            // ReturnProductChipItem receives prod and amtStr.
                            ReturnProductChipItem(productList, prod, amtStr)(this, it)
                        }
                    }
                    // Quantity and refund fields side by side.
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Parsed on save; text that is not a number counts as 0 and blocks the
                        // save.
                        FenlalorTextField(value = qtyStr.value, onValueChange = { qtyStr.value = it }, modifier = Modifier.weight(1f), label = { Text("الكمية") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                        // Blank or non-numeric text saves a refund of 0.0.
                        FenlalorTextField(value = amtStr.value, onValueChange = { amtStr.value = it }, modifier = Modifier.weight(1f), label = { Text("المبلغ المسترد") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    }
                    // Passed to addSalesReturn as typed, even when blank.
                    FenlalorTextField(value = customer.value, onValueChange = { customer.value = it }, label = { Text("اسم العميل") }, singleLine = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Only one refund type can be selected at a time.
                        refundTypes.forEach { t -> FilterChip(selected = refundType.value == t, onClick = { refundType.value = t }, label = { Text(t) }) }
                    }
                    // Multi-line notes.
                    FenlalorTextField(value = notes.value, onValueChange = { notes.value = it }, label = { Text("سبب الإرجاع / ملاحظات") })
                }
            },
            confirmButton = {
                // The returned product and a positive quantity are required.
                Button(
                    onClick = {
                        val p = prod.value
                        val q = qtyStr.value.toDoubleOrNull() ?: 0.0
                        val sale = origSale.value
                        if (p != null && q > 0) scope.launch {
                            // Runs the insert on the IO dispatcher before the dialog closes.
                            withContext(Dispatchers.IO) {
                                // The amount is passed as typed and is not multiplied by the
                                // quantity; for example, quantity 2 with amount "300" records
                                // 300.0. With no sale picked, the original id is 0L and the sync
                                // uid is empty.
                                erp.addSalesReturn(p, q, amtStr.value.toDoubleOrNull() ?: 0.0, customer.value, notes.value, refundType.value, sale?.id ?: 0L, sale?.syncUid ?: "")
                            }
                            // Closes after the insert returns.
                            showReturn.value = false
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002))
                ) { Text("تسجيل المرتجع", fontWeight = FontWeight.Bold) }
            },
            dismissButton = { OutlinedButton(onClick = { showReturn.value = false }) { Text("إلغاء") } }
        )
    }
}

// ── Rows and chips of the lists above ──

/** A supplier card click opens the supplier for editing. */
fun supplierItemClick(item: SupplierItem, editing: MutableState<SupplierItem?>) {
    // Setting the target opens the supplier dialog, whose fields are keyed on this item.
    editing.value = item
}

/**
 * Shows the name, the phone and address only when not blank, the balance in amber when above zero
 * (emerald at zero or below), and a pay button that sets payTarget.
 */
@Composable
fun supplierItemCardContent(item: SupplierItem, payTarget: MutableState<SupplierItem?>) {
    // Text column on the left, pay button on the right.
    Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the text take the width left after the button.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The name is always shown.
            Text(item.name, color = FenlalorColors.textPrimary, fontWeight = FontWeight.Bold)
            // The line is omitted when the phone is blank.
            if (item.phone.isNotBlank()) Text("📞 ${item.phone}", color = FenlalorColors.textMuted, fontSize = 12.sp)
            // The line is omitted when the address is blank.
            if (item.address.isNotBlank()) Text(item.address, color = FenlalorColors.textMuted, fontSize = 12.sp)
            // Example: a balance of 250 shows in amber; 0 or -40 shows in emerald.
            Text("الرصيد المستحق: ${fmtMoney(item.balance)}", color = if (item.balance > 0) FenlalorColors.amber else FenlalorColors.emerald, fontSize = 12.sp)
        }
        // Opens the payment dialog for this supplier. The card's own click is handled separately
        // by supplierItemClick.
        TextButton(onClick = { payTarget.value = item }) { Text("سداد", color = FenlalorColors.emerald, fontWeight = FontWeight.Bold) }
    }
}

/** A used-device card click opens the device's sell/delete dialog. */
fun usedItemClick(item: UsedDeviceItem, selected: MutableState<UsedDeviceItem?>) {
    // Setting it opens the detail dialog, which shows this card's content again.
    selected.value = item
}

/**
 * Also used as the body of the used-device detail dialog, so changes here show in both places.
 */
@Composable
fun usedItemCardContent(item: UsedDeviceItem) {
    // Column of device details.
    Column(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Model and status pill on one line.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) pushes the pill to the end of the row.
            Text(item.deviceModel, modifier = Modifier.weight(1f), color = FenlalorColors.textPrimary, fontWeight = FontWeight.Bold)
            // Gold only for the exact first status literal; any other status text gets emerald.
            StatusPill(item.status, if (item.status == "متاح") FenlalorColors.gold else FenlalorColors.emerald)
        }
        // Shown only when an IMEI is stored.
        if (item.imei.isNotBlank()) Text("IMEI: ${item.imei}", color = FenlalorColors.cyan, fontSize = 12.sp)
        // trim drops the trailing space left when the phone is blank, and both spaces when seller
        // and phone are blank.
        Text("البائع: ${item.sellerName} ${item.sellerPhone}".trim(), color = FenlalorColors.textMuted, fontSize = 12.sp)
        // The bullet and details are appended only when the details are not blank.
        Text("الحالة: ${item.condition}${if (item.details.isNotBlank()) " • " + item.details else ""}", color = FenlalorColors.textMuted, fontSize = 12.sp)
        // Buy and sell prices on one line.
        Text("شراء: ${fmtMoney(item.buyPrice)} • بيع: ${fmtMoney(item.sellPrice)}", color = FenlalorColors.gold, fontSize = 12.sp)
        // take(16) keeps at most the first 16 characters of the stored date text; shorter text is
        // shown whole.
        Text(item.buyDate.take(16), color = FenlalorColors.textMuted, fontSize = 11.sp)
    }
}

/**
 * Sets the purchase dialog's supplier to this item when invoked.
 */
class SupplierChipClickHandler(private val item: SupplierItem, private val sup: MutableState<SupplierItem?>) : () -> Unit {
    /**
     * Overwrites any supplier chosen before.
     */
    override fun invoke() {
        // The purchase dialog reads this state when saving.
        sup.value = item
    }
}

/**
 * The supplier chip label shows only the name.
 */
@Composable
fun SupplierChipLabel(item: SupplierItem) {
    // The text is the supplier name as stored.
    Text(item.name)
}

/** Picks the product and fills the cost with its last purchase price. */
class ProductChipClickHandler(private val item: ProductItem, private val prod: MutableState<ProductItem?>, private val costStr: MutableState<String>) : () -> Unit {
    /**
     * Sets the picked product and, in the same tap, its cost.
     */
    override fun invoke() {
        // Picks the product for the next invoice line.
        prod.value = item
        costStr.value = item.buyPrice.toString()
    }
}

/**
 * The chip text joins the name with fmtQty of the product's quantity.
 */
@Composable
fun ProductChipLabel(item: ProductItem) {
    // Example: quantity 3.0 appears in brackets as fmtQty formats it.
    Text("${item.name} (${fmtQty(item.quantity)})")
}

/**
 * Card body for one purchase.
 */
@Composable
fun PurchaseCardBody(item: PurchaseItem) {
    // Same card padding and spacing as the other card bodies.
    Column(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // The heading joins the purchase id and the supplier name.
        Text("فاتورة شراء #${item.id} • ${item.supplierName}", color = FenlalorColors.textPrimary, fontWeight = FontWeight.Bold)
        // The remainder is total minus paid, e.g. 1000 and 400 give 600; an overpayment shows as a
        // negative value.
        Text("الإجمالي: ${fmtMoney(item.total)} • المدفوع: ${fmtMoney(item.paid)} • المتبقي: ${fmtMoney(item.total - item.paid)}", color = FenlalorColors.gold, fontSize = 12.sp)
        // Notes are shown only when not blank.
        if (item.notes.isNotBlank()) Text(item.notes, color = FenlalorColors.textMuted, fontSize = 12.sp)
        // The first 16 characters of the date, followed by the status.
        Text("${item.purchaseDate.take(16)} • ${item.status}", color = FenlalorColors.textMuted, fontSize = 11.sp)
    }
}

/**
 * Body that SupplierPaymentContent wraps in a FenlalorCard for each payment.
 */
@Composable
fun SupplierPaymentCardBody(item: SupplierPaymentItem) {
    // Same card padding and spacing as the other card bodies.
    Column(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Supplier name and amount as the heading.
        Text("${item.supplierName} • ${fmtMoney(item.amount)}", color = FenlalorColors.textPrimary, fontWeight = FontWeight.Bold)
        // Notes are shown only when not blank.
        if (item.notes.isNotBlank()) Text(item.notes, color = FenlalorColors.textMuted, fontSize = 12.sp)
        // The first 16 characters of the payment date.
        Text(item.payDate.take(16), color = FenlalorColors.textMuted, fontSize = 11.sp)
    }
}

/**
 * Card body for one serial.
 */
@Composable
fun ProductSerialCardBody(item: ProductSerialItem) {
    // Same card padding and spacing as the other card bodies.
    Column(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Serial number and status pill on one line.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) pushes the pill to the end of the row.
            Text(item.serialNumber, modifier = Modifier.weight(1f), color = FenlalorColors.cyan, fontWeight = FontWeight.Bold)
            // Emerald only for the exact status literal that is also the first used-device status;
            // any other status is amber, the reverse of the used-card colours.
            StatusPill(item.status, if (item.status == "متاح") FenlalorColors.emerald else FenlalorColors.amber)
        }
        // The product the serial belongs to.
        Text(item.productName, color = FenlalorColors.textPrimary, fontSize = 12.sp)
        // The end date is appended only when warrantyEnd is not blank; the month count always
        // shows, even when it is 0.
        Text("الضمان: ${item.warrantyMonths} شهر${if (item.warrantyEnd.isNotBlank()) " • حتى " + item.warrantyEnd else ""}", color = FenlalorColors.textMuted, fontSize = 12.sp)
    }
}

/**
 * Card body for one sales return.
 */
@Composable
fun SalesReturnCardBody(item: SalesReturnItem) {
    // Same card padding and spacing as the other card bodies.
    Column(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Return id and customer name, even when the name is blank.
        Text("مرتجع #${item.id} • ${item.customerName}", color = FenlalorColors.textPrimary, fontWeight = FontWeight.Bold)
        // The invoice reference appears only for originalSaleId above 0, so returns saved without
        // a sale (id 0L) show none.
        Text("المبلغ: ${fmtMoney(item.total)} • ${item.refundType}${if (item.originalSaleId > 0) " • فاتورة #" + item.originalSaleId else ""}", color = FenlalorColors.rose, fontSize = 12.sp)
        // Notes are shown only when not blank.
        if (item.notes.isNotBlank()) Text(item.notes, color = FenlalorColors.textMuted, fontSize = 12.sp)
        // The first 16 characters of the return date.
        Text(item.returnDate.take(16), color = FenlalorColors.textMuted, fontSize = 11.sp)
    }
}

/** Add-serial product chip: picks the product. */
class SupplyUsedScreen18_1_2_1_2_1_1(private val p: ProductItem, private val prod: MutableState<ProductItem?>) : () -> Unit {
    /**
     * Only sets the product; the serial and months fields keep their text.
     */
    override fun invoke() {
        // Overwrites any product picked before.
        prod.value = p
    }
}

/**
 * Label for the add-serial product chip.
 */
@Composable
fun SupplyUsedScreen18_1_2_1_2_2(p: ProductItem) {
    // Only the name is shown, with no quantity, unlike the purchase chips.
    Text(p.name)
}

/** Return dialog sale chip: picks the original sale and fills the refund with its total. */
class SupplyUsedScreen22_1_1_1_2_1_1(private val s: SaleItem, private val origSale: MutableState<SaleItem?>, private val amtStr: MutableState<String>) : () -> Unit {
    /**
     * Example: a sale total of 499.5 puts "499.5" in the refund field, replacing whatever was
     * typed.
     */
    override fun invoke() {
        // Sets the original sale for the return.
        origSale.value = s
        // Replaces any refund text already in the field.
        amtStr.value = s.total.toString()
    }
}

/**
 * Label for a sale chip in the return dialog.
 */
@Composable
fun SupplyUsedScreen22_1_1_1_2_2(s: SaleItem) {
    // Shows the sale id, product name and formatted total.
    Text("#${s.id} ${s.productName} • ${fmtMoney(s.total)}")
}

/** Return dialog product chip: picks the product and fills the refund with its sale price. */
class SupplyUsedScreen22_1_3_1_2_1_1(private val p: ProductItem, private val prod: MutableState<ProductItem?>, private val amtStr: MutableState<String>) : () -> Unit {
    /**
     * A later tap on a sale chip would overwrite this amount again, so the refund holds whichever
     * chip was tapped last.
     */
    override fun invoke() {
        // Picks the returned product.
        prod.value = p
        // Uses sellPrice, not buyPrice, as the default refund.
        amtStr.value = p.sellPrice.toString()
    }
}

/**
 * Label for a product chip in the return dialog.
 */
@Composable
fun SupplyUsedScreen22_1_3_1_2_2(p: ProductItem) {
    // Only the product name is shown.
    Text(p.name)
}

/** Used-status filter chip: a second click on the chosen status shows all devices again. */
class SupplyUsedScreen2_2_1_1_1_1(private val f: String, private val usedFilter: MutableState<String?>) : () -> Unit {
    /**
     * Example: with no filter, tapping A sets A; tapping A again clears it; tapping B while A is
     * set switches to B.
     */
    override fun invoke() {
        // Compares against the current filter before setting it.
        usedFilter.value = if (usedFilter.value == f) null else f
    }
}

/**
 * Label for a used-status filter chip.
 */
@Composable
fun SupplyUsedScreen2_2_1_1_2(f: String) {
    // Shows the status string itself.
    Text(f)
}
